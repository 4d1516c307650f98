/*
 * Registers AssetDetailViewModel, keyed by its class as a lazy map key, in two Dagger maps.
 * KeyModule contributes a constant true under that key. BindsModule binds the concrete view model
 * as a ViewModel under the same key.
 */
package org.callavia.phoneos.wallet;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AssetDetailViewModel_HiltModules {
  private AssetDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AssetDetailViewModel.class)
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
    @LazyClassKey(AssetDetailViewModel.class)
    public abstract ViewModel binds(AssetDetailViewModel vm);
  }
}
