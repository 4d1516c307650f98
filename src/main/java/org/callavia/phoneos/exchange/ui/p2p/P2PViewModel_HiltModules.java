/*
 * Declares two Dagger modules that register P2PViewModel under one lazy class key. KeyModule maps
 * the key to a true flag, and BindsModule maps it to the P2PViewModel instance typed as ViewModel.
 */
package org.callavia.phoneos.exchange.ui.p2p;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class P2PViewModel_HiltModules {
  private P2PViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(P2PViewModel.class)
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
    @LazyClassKey(P2PViewModel.class)
    public abstract ViewModel binds(P2PViewModel vm);
  }
}
