/*
 * Lazy-key class name for WalletViewModel's BindsModule entry, plus a field that keeps the type
 * referenced.
 */
package org.callavia.phoneos.ui.screen;

@SuppressWarnings("deprecation")
public final class WalletViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static WalletViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.ui.screen.WalletViewModel";
}
