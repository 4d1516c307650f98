/*
 * Registers AnnouncementViewModel under its class key in two maps. BindsModule contributes the
 * view model as a ViewModel value, and KeyModule contributes a true flag.
 */
package org.callavia.phoneos.announcement;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AnnouncementViewModel_HiltModules {
  private AnnouncementViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * This binding is abstract and has no body; the map value comes from AnnouncementViewModel's
     * own constructor binding.
     */
    @Binds
    @IntoMap
    @LazyClassKey(AnnouncementViewModel.class)
    public abstract ViewModel binds(AnnouncementViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AnnouncementViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
