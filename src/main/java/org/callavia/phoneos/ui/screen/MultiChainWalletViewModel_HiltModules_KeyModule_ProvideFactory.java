/*
 * Exposes KeyModule.provide as a Dagger Factory of Boolean, so the graph reads
 * MultiChainWalletViewModel's constant key value without creating a module instance.
 */
package org.callavia.phoneos.ui.screen;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MultiChainWalletViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MultiChainWalletViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MultiChainWalletViewModel_HiltModules.KeyModule.provide();
  }

  // This holder class builds the single shared instance on the first call to create, under the
  // JVM's class-initialization lock.
  private static final class InstanceHolder {
    static final MultiChainWalletViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MultiChainWalletViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
