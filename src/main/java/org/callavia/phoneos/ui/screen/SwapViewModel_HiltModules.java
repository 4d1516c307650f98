/*
 * Adds SwapViewModel to two maps keyed lazily by its class: the ViewModel binding map, and a map
 * whose value is the constant true.
 */
package org.callavia.phoneos.ui.screen;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

@SuppressWarnings("deprecation")
public final class SwapViewModel_HiltModules {
  private SwapViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds the injected SwapViewModel as a ViewModel, so no method body is needed.
     */
    @Binds
    @IntoMap
    @LazyClassKey(SwapViewModel.class)
    public abstract ViewModel binds(SwapViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SwapViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
