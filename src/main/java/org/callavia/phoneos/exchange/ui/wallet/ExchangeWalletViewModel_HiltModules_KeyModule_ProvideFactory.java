/*
 * Gives the true value that KeyModule provides for ExchangeWalletViewModel, boxed to Boolean by
 * get. One factory object is shared by all callers.
 */
package org.callavia.phoneos.exchange.ui.wallet;

import dagger.internal.Factory;

public final class ExchangeWalletViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ExchangeWalletViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ExchangeWalletViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder on the first create call, so INSTANCE is made once and reused
   * by every later call.
   */
  private static final class InstanceHolder {
    static final ExchangeWalletViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ExchangeWalletViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
