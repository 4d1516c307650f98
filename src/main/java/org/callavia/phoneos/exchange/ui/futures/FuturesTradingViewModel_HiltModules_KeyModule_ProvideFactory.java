/*
 * Supplies the KeyModule flag as a Dagger Factory. It shares one stateless instance, which is
 * created when the nested holder class first loads.
 */
package org.callavia.phoneos.exchange.ui.futures;

import dagger.internal.Factory;

public final class FuturesTradingViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive true from provide() into the Boolean that the Factory interface
    // requires.
    return provide();
  }

  public static FuturesTradingViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return FuturesTradingViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final FuturesTradingViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FuturesTradingViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
