package org.callavia.phoneos.dapp.walletconnect;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class WalletConnectViewModel_HiltModules {
  private WalletConnectViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds WalletConnectViewModel to the ViewModel map under a lazy class key. The key is a name string, so
     * the class need not be loaded up front.
     */
    @Binds
    @IntoMap
    @LazyClassKey(WalletConnectViewModel.class)
    public abstract ViewModel binds(WalletConnectViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The true value only marks the key as present, under the same key as the binding above.
     */
    @Provides
    @IntoMap
    @LazyClassKey(WalletConnectViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
