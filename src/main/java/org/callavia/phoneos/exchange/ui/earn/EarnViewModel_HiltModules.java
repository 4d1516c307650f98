/*
 * Registers EarnViewModel in Hilt's view model maps. BindsModule puts the injected instance under
 * its class key as a ViewModel, and KeyModule puts true under the same key to mark it injectable.
 */
package org.callavia.phoneos.exchange.ui.earn;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class EarnViewModel_HiltModules {
  private EarnViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(EarnViewModel.class)
    public abstract ViewModel binds(EarnViewModel viewModel);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(EarnViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
