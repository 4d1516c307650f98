/*
 * Registers AccountDetailViewModel in two Dagger map multibindings keyed lazily by its class.
 * BindsModule maps the key to the view model itself as a ViewModel, and KeyModule maps the same
 * key to true. The outer class only groups the two modules and cannot be instantiated.
 */
package org.callavia.phoneos.exchange.ui.account;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AccountDetailViewModel_HiltModules {
  private AccountDetailViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AccountDetailViewModel.class)
    public abstract ViewModel binds(AccountDetailViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AccountDetailViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
