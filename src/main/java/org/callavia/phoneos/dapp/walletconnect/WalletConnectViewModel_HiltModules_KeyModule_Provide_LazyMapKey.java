package org.callavia.phoneos.dapp.walletconnect;

public final class WalletConnectViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static WalletConnectViewModel keepFieldType;

  /**
   * Same class-name string as the binds-side key, and both must stay in sync.
   */
  public static String lazyClassKeyName = "org.callavia.phoneos.dapp.walletconnect.WalletConnectViewModel";
}
