/*
 * Records the class name string that keys the BindsModule map entry for WalletBackupViewModel.
 */
package org.callavia.phoneos.exchange.ui.account;

public final class WalletBackupViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "org.callavia.phoneos.exchange.ui.account.WalletBackupViewModel";

   static WalletBackupViewModel keepFieldType;
}
