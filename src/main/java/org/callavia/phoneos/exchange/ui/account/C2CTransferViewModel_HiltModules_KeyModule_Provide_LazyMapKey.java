package org.callavia.phoneos.exchange.ui.account;

/**
 * Stores lazy class key for Dagger Multibindings.
 */
public final class C2CTransferViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static C2CTransferViewModel keepFieldType;

  /**
   * Must equal the ViewModel's full class name, or the lazy key won't match.
   */
  public static String lazyClassKeyName = "org.callavia.phoneos.exchange.ui.account.C2CTransferViewModel";
}
