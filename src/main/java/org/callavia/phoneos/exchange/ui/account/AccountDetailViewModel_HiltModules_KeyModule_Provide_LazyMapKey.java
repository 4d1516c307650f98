package org.callavia.phoneos.exchange.ui.account;

/**
 * Stores lazy class key for Dagger Multibindings.
 */
public final class AccountDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AccountDetailViewModel keepFieldType;

  /**
   * Must equal the ViewModel's full class name, or the lazy key won't match.
   */
  public static String lazyClassKeyName = "org.callavia.phoneos.exchange.ui.account.AccountDetailViewModel";
}
