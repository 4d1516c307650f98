/*
 * Wraps KeyModule.provide so the graph obtains SwapViewModel's key value, which is always true,
 * through one shared Factory.
 */
package org.callavia.phoneos.ui.screen;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SwapViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SwapViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SwapViewModel_HiltModules.KeyModule.provide();
  }

  // The shared instance is built once, when create first loads this holder class.
  private static final class InstanceHolder {
    static final SwapViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SwapViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
