package org.callavia.phoneos.exchange.ui.account;

/**
 * Stores lazy class key for Dagger Multibindings.
 */
public final class DepositViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static DepositViewModel keepFieldType;

  /**
   * Must equal the ViewModel's full class name, or the lazy key won't match.
   */
  public static String lazyClassKeyName = "org.callavia.phoneos.exchange.ui.account.DepositViewModel";
}
