/*
 * Registers DAppDiscoveryViewModel under its class key in two maps. BindsModule contributes the
 * view model as a ViewModel value, and KeyModule contributes a true flag.
 */
package org.callavia.phoneos.dapp;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DAppDiscoveryViewModel_HiltModules {
  private DAppDiscoveryViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DAppDiscoveryViewModel.class)
    public abstract ViewModel binds(DAppDiscoveryViewModel vm);
  }

  /**
   * KeyModule's value is a constant; what it records is the presence of an entry under the class
   * key.
   */
  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DAppDiscoveryViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
