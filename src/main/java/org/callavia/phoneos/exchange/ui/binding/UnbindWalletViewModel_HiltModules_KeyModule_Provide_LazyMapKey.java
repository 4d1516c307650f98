/*
 * Holds the view model's fully qualified class name as a string map key; keepFieldType only
 * references that type.
 */
package org.callavia.phoneos.exchange.ui.binding;

public final class UnbindWalletViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static UnbindWalletViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.exchange.ui.binding.UnbindWalletViewModel";
}
