/*
 * Registers AddressBindingViewModel in Hilt's view model maps. BindsModule puts the injected
 * instance under its class key as a ViewModel, and KeyModule puts true under the same key to mark
 * the class as injectable.
 */
package org.callavia.phoneos.exchange.ui.binding;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AddressBindingViewModel_HiltModules {
  private AddressBindingViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AddressBindingViewModel.class)
    public abstract ViewModel binds(AddressBindingViewModel viewModel);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AddressBindingViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
