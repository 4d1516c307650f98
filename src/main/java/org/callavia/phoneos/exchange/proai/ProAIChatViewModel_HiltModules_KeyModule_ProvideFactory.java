/*
 * Supplies KeyModule's Boolean map entry to Dagger. get and provide both return KeyModule.provide,
 * which is always true.
 */
package org.callavia.phoneos.exchange.proai;

import dagger.internal.Factory;

public final class ProAIChatViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ProAIChatViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ProAIChatViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is created once, when create first loads this holder class.
   */
  private static final class InstanceHolder {
    static final ProAIChatViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProAIChatViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
