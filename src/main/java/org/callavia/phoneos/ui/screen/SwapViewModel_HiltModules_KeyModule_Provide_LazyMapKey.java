/*
 * Key name for the KeyModule entry, which must equal SwapViewModel's fully qualified class name.
 */
package org.callavia.phoneos.ui.screen;

@SuppressWarnings("deprecation")
public final class SwapViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static SwapViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.ui.screen.SwapViewModel";
}
