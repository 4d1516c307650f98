/*
 * Registers MultiChainWalletViewModel under a lazy class key in two Dagger maps: one maps it to
 * the view model as a ViewModel, the other maps it to true.
 */
package org.callavia.phoneos.ui.screen;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MultiChainWalletViewModel_HiltModules {
  private MultiChainWalletViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds files the injected instance under its class key without needing a method body.
     */
    @Binds
    @IntoMap
    @LazyClassKey(MultiChainWalletViewModel.class)
    public abstract ViewModel binds(MultiChainWalletViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Always contributes true, so only the key's presence carries information.
     */
    @Provides
    @IntoMap
    @LazyClassKey(MultiChainWalletViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
