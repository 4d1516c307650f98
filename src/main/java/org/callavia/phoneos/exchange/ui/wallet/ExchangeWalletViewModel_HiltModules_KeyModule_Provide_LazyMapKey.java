/*
 * Holds the full class name of ExchangeWalletViewModel as a string, the key of the key-module map
 * entry.
 */
package org.callavia.phoneos.exchange.ui.wallet;

public final class ExchangeWalletViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "org.callavia.phoneos.exchange.ui.wallet.ExchangeWalletViewModel";

  static ExchangeWalletViewModel keepFieldType;
}
