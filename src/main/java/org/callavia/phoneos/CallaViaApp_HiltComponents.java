package org.callavia.phoneos;

import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

import org.callavia.phoneos.agent.dissipative.DissipativeEngine_GeneratedInjector;
import org.callavia.phoneos.blockchain.service.NodeForegroundService_GeneratedInjector;
import org.callavia.phoneos.dex.AchievementsActivity_GeneratedInjector;
import org.callavia.phoneos.dex.AssetCheckupActivity_GeneratedInjector;
import org.callavia.phoneos.dex.DailyBriefActivity_GeneratedInjector;
import org.callavia.phoneos.dex.DailyCheckinActivity_GeneratedInjector;
import org.callavia.phoneos.dex.DcaButlerActivity_GeneratedInjector;
import org.callavia.phoneos.dex.HumanPlazaActivity_GeneratedInjector;
import org.callavia.phoneos.dex.InviteCenterActivity_GeneratedInjector;
import org.callavia.phoneos.dex.RewardsCenterActivity_GeneratedInjector;
import org.callavia.phoneos.dex.WatchAlertActivity_GeneratedInjector;
import org.callavia.phoneos.exchange.security.ExchangeRepositoryEntryPoint;
import org.callavia.phoneos.exchange.security.FundPasswordVaultEntryPoint;
import org.callavia.phoneos.exchange.ui.ShkdImportConfirmActivity_GeneratedInjector;
import org.callavia.phoneos.openclaw.service.ScreenCaptureService_GeneratedInjector;
import org.callavia.phoneos.social.IMAuthEntryPoint;
import org.callavia.phoneos.social.OpenIMManagerEntryPoint;
import org.callavia.phoneos.social.meeting.HiltWrapper_VoiceMeetingHttpEntryPoint;
import org.callavia.phoneos.social.meeting.VoiceMeetingActivity_GeneratedInjector;
import org.callavia.phoneos.ui.navigation.SendRouteDeps;
import org.callavia.phoneos.ui.screen.HiltWrapper_IMAiCardStoreEntryPoint;
import org.callavia.phoneos.ui.screen.HiltWrapper_IMChatHttpEntryPoint;
import org.callavia.phoneos.ui.screen.HiltWrapper_RedPacketHttpEntryPoint;

/**
 * The component types of the app's object graph. DaggerCallaViaApp_HiltComponents_SingletonC
 * extends each abstract class below and implements each Builder. Every component implements the
 * injector and entry-point interfaces that Hilt's managers and the app's EntryPointAccessors
 * lookups cast it to.
 */
public final class CallaViaApp_HiltComponents {
  private CallaViaApp_HiltComponents() {
  }

  @Singleton
  public abstract static class SingletonC implements CallaViaApp_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent,
      ExchangeRepositoryEntryPoint,
      FundPasswordVaultEntryPoint,
      IMAuthEntryPoint,
      OpenIMManagerEntryPoint,
      SendRouteDeps,
      HiltWrapper_IMChatHttpEntryPoint,
      HiltWrapper_IMAiCardStoreEntryPoint,
      HiltWrapper_RedPacketHttpEntryPoint,
      HiltWrapper_VoiceMeetingHttpEntryPoint {
  }

  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements DissipativeEngine_GeneratedInjector,
      NodeForegroundService_GeneratedInjector,
      ScreenCaptureService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  @Subcomponent
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  @Subcomponent
  @ActivityScoped
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      AchievementsActivity_GeneratedInjector,
      AssetCheckupActivity_GeneratedInjector,
      DailyBriefActivity_GeneratedInjector,
      DailyCheckinActivity_GeneratedInjector,
      DcaButlerActivity_GeneratedInjector,
      HumanPlazaActivity_GeneratedInjector,
      InviteCenterActivity_GeneratedInjector,
      RewardsCenterActivity_GeneratedInjector,
      WatchAlertActivity_GeneratedInjector,
      ShkdImportConfirmActivity_GeneratedInjector,
      VoiceMeetingActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  @Subcomponent
  @FragmentScoped
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  @Subcomponent
  @ViewScoped
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  @Subcomponent
  @ViewModelScoped
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }
}
