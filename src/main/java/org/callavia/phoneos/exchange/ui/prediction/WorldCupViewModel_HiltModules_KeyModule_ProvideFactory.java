/*
 * Supplies KeyModule's constant true as a Factory<Boolean>. create returns one shared instance
 * built lazily by InstanceHolder, and get boxes provide's result.
 */
package org.callavia.phoneos.exchange.ui.prediction;

import dagger.internal.Factory;

public final class WorldCupViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static WorldCupViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WorldCupViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Class initialization builds INSTANCE once, on first access, and thread-safely.
   */
  private static final class InstanceHolder {
    static final WorldCupViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WorldCupViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
