/*
 * Registers ProAIChatViewModel in Dagger multibinding maps keyed by its class. KeyModule
 * contributes a true entry under that key, and BindsModule contributes the view model itself,
 * typed as ViewModel, under the same key.
 */
package org.callavia.phoneos.exchange.proai;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ProAIChatViewModel_HiltModules {
  private ProAIChatViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        ProAIChatViewModel.class
    )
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
    @LazyClassKey(
        ProAIChatViewModel.class
    )
    public abstract ViewModel binds(ProAIChatViewModel input);
  }
}
