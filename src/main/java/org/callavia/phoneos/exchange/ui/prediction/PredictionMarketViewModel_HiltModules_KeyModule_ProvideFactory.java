/*
 * Supplies KeyModule's constant true as a Factory<Boolean>. create hands out one shared instance
 * from InstanceHolder, which is built on first use, and get boxes the result of provide.
 */
package org.callavia.phoneos.exchange.ui.prediction;

import dagger.internal.Factory;

public final class PredictionMarketViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PredictionMarketViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PredictionMarketViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Class initialization builds INSTANCE once, on first access, and thread-safely.
   */
  private static final class InstanceHolder {
    static final PredictionMarketViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PredictionMarketViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
