/*
 * Exposes KeyModule's Boolean entry as a Dagger factory; create hands out one shared instance, and
 * get boxes KeyModule.provide's result.
 */
package org.callavia.phoneos.exchange.ui.account;

import dagger.internal.Factory;

public final class WithdrawViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static WithdrawViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WithdrawViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Class initialization builds the shared instance once, on the first call to create.
   */
  private static final class InstanceHolder {
    static final WithdrawViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WithdrawViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
