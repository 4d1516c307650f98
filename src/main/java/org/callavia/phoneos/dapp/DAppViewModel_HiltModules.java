/*
 * Registers DAppViewModel under its class key in two maps. BindsModule contributes the view model
 * as a ViewModel value, and KeyModule contributes a true flag.
 */
package org.callavia.phoneos.dapp;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DAppViewModel_HiltModules {
  private DAppViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * This method has no body; the map value is built through DAppViewModel's own constructor
     * binding.
     */
    @Binds
    @IntoMap
    @LazyClassKey(DAppViewModel.class)
    public abstract ViewModel binds(DAppViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DAppViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
