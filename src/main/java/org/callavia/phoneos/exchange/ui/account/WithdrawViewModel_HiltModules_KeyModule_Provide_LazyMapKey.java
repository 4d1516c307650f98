/*
 * Records the class name string that keys the KeyModule map entry for WithdrawViewModel.
 */
package org.callavia.phoneos.exchange.ui.account;

public final class WithdrawViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "org.callavia.phoneos.exchange.ui.account.WithdrawViewModel";

   static WithdrawViewModel keepFieldType;
}
