package org.callavia.phoneos.dapp.walletconnect;

public final class WalletConnectViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static WalletConnectViewModel keepFieldType;

  /**
   * Must stay equal to WalletConnectViewModel's fully qualified class name.
   */
  public static String lazyClassKeyName = "org.callavia.phoneos.dapp.walletconnect.WalletConnectViewModel";
}
