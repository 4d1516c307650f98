/*
 * Registers FiatTransferViewModel with Dagger under one lazy class key in two maps: BindsModule
 * maps the injected instance as a ViewModel, and KeyModule maps a Boolean true.
 */
package org.callavia.phoneos.exchange.ui.account;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FiatTransferViewModel_HiltModules {
  private FiatTransferViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(FiatTransferViewModel.class)
    public abstract ViewModel binds(FiatTransferViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(FiatTransferViewModel.class)
    public static boolean provide() {
      // The constant is the entry's only content; the key is what carries the registration.
      return true;
    }
  }
}
