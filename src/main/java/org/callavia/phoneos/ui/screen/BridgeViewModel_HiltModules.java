/*
 * Registers BridgeViewModel in two maps under the same class key. BindsModule adds the view model
 * itself as a ViewModel entry, and KeyModule adds a true entry, so the class shows up in both maps
 * together.
 */
package org.callavia.phoneos.ui.screen;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class BridgeViewModel_HiltModules {
  private BridgeViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(BridgeViewModel.class)
    public abstract ViewModel binds(BridgeViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(BridgeViewModel.class)
    public static boolean provide() {
      // The value is always true, so the entry matters for its key and not its value.
      return true;
    }
  }
}
