/*
 * Exposes KeyModule's Boolean entry as a Dagger factory; create hands out one shared instance, and
 * get boxes the boolean result of KeyModule.provide.
 */
package org.callavia.phoneos.exchange.ui.account;

import dagger.internal.Factory;

public final class TransactionHistoryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TransactionHistoryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TransactionHistoryViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Class initialization builds the shared instance exactly once, on the first call to create.
   */
  private static final class InstanceHolder {
    static final TransactionHistoryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TransactionHistoryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
