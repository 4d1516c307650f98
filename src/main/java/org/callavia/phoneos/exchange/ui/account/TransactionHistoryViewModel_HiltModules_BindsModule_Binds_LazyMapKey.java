/*
 * Records the class name string that keys the BindsModule map entry for
 * TransactionHistoryViewModel here.
 */
package org.callavia.phoneos.exchange.ui.account;

public final class TransactionHistoryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "org.callavia.phoneos.exchange.ui.account.TransactionHistoryViewModel";

   static TransactionHistoryViewModel keepFieldType;
}
