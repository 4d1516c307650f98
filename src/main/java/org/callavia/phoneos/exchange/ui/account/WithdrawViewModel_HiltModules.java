/*
 * Registers WithdrawViewModel with Dagger under one lazy class key in two maps: BindsModule maps
 * the injected instance as a ViewModel, and KeyModule maps a Boolean true.
 */
package org.callavia.phoneos.exchange.ui.account;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class WithdrawViewModel_HiltModules {
  private WithdrawViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(WithdrawViewModel.class)
    public abstract ViewModel binds(WithdrawViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(WithdrawViewModel.class)
    public static boolean provide() {
      // The constant is the entry's only content; the key carries the registration.
      return true;
    }
  }
}
