/*
 * Holds the class-name string used as MultiChainWalletViewModel's lazy map key; keepFieldType
 * keeps the type referenced.
 */
package org.callavia.phoneos.ui.screen;

public final class MultiChainWalletViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static MultiChainWalletViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.ui.screen.MultiChainWalletViewModel";
}
