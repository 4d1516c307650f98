/*
 * Enters ExchangeWalletViewModel into two maps keyed by its class. One entry binds the concrete
 * view model as a ViewModel. The other maps the class to true, so the class is listed as one the
 * graph can inject.
 */
package org.callavia.phoneos.exchange.ui.wallet;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ExchangeWalletViewModel_HiltModules {
  /**
   * Only a container for the nested modules, so it cannot be instantiated.
   */
  private ExchangeWalletViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ExchangeWalletViewModel.class)
    public abstract ViewModel binds(ExchangeWalletViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ExchangeWalletViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
