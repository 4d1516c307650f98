/*
 * Holds BridgeViewModel's full class name for the KeyModule map key. The string must track renames
 * of the class.
 */
package org.callavia.phoneos.ui.screen;

public final class BridgeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static BridgeViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.ui.screen.BridgeViewModel";
}
