/*
 * Registers WalletViewModel under a lazy class key in two Dagger maps: as a ViewModel through
 * BindsModule, and with the value true through KeyModule.
 */
package org.callavia.phoneos.ui.screen;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

@SuppressWarnings("deprecation")
public final class WalletViewModel_HiltModules {
  private WalletViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(WalletViewModel.class)
    public abstract ViewModel binds(WalletViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The returned value is constant; only the key it is filed under varies.
     */
    @Provides
    @IntoMap
    @LazyClassKey(WalletViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
