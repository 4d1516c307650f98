/*
 * Class-name key for the KeyModule entry, which must equal MultiChainWalletViewModel's fully
 * qualified name.
 */
package org.callavia.phoneos.ui.screen;

public final class MultiChainWalletViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static MultiChainWalletViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.ui.screen.MultiChainWalletViewModel";
}
