/*
 * Holds the full class name of ExchangeWalletViewModel as a string, used as the key of the binds
 * map entry.
 */
package org.callavia.phoneos.exchange.ui.wallet;

public final class ExchangeWalletViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "org.callavia.phoneos.exchange.ui.wallet.ExchangeWalletViewModel";

  static ExchangeWalletViewModel keepFieldType;
}
