/*
 * Supplies KeyModule's constant true as a Factory<Boolean>. create returns one shared instance
 * from InstanceHolder, and get boxes provide's result.
 */
package org.callavia.phoneos.exchange.ui.quant;

import dagger.internal.Factory;

public final class QuantViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static QuantViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return QuantViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Class initialization builds INSTANCE once, on first access, and thread-safely.
   */
  private static final class InstanceHolder {
    static final QuantViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new QuantViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
