/*
 * Supplies the true value that KeyModule contributes for SpotTradingViewModel. Every caller shares
 * one factory object.
 */
package org.callavia.phoneos.exchange.ui.spot;

import dagger.internal.Factory;

public final class SpotTradingViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SpotTradingViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SpotTradingViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder only on the first create call, so INSTANCE is built once and
   * create always returns that same object.
   */
  private static final class InstanceHolder {
    static final SpotTradingViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SpotTradingViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
