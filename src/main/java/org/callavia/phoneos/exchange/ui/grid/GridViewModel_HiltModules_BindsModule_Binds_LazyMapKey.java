/*
 * Stores GridViewModel's fully qualified name as the lazy key for BindsModule's entry.
 */
package org.callavia.phoneos.exchange.ui.grid;

public final class GridViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static GridViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.exchange.ui.grid.GridViewModel";
}
