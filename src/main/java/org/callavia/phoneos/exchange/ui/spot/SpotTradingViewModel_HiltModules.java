/*
 * Registers SpotTradingViewModel in two maps keyed by its class. One maps the class to the
 * instance, typed as ViewModel. The other maps the class to true, which marks it as a view model
 * the graph can build.
 */
package org.callavia.phoneos.exchange.ui.spot;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SpotTradingViewModel_HiltModules {
  /**
   * Only holds the two nested modules, so the constructor is private.
   */
  private SpotTradingViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SpotTradingViewModel.class)
    public abstract ViewModel binds(SpotTradingViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SpotTradingViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
