/*
 * Declares two Dagger modules that register FuturesTradingViewModel under the same lazy class key.
 * KeyModule adds a true flag to a Boolean map, and BindsModule adds the ViewModel itself, typed as
 * ViewModel, to a ViewModel map.
 */
package org.callavia.phoneos.exchange.ui.futures;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FuturesTradingViewModel_HiltModules {
  private FuturesTradingViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(FuturesTradingViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(FuturesTradingViewModel.class)
    public abstract ViewModel binds(FuturesTradingViewModel vm);
  }
}
