/*
 * Holds the full class name of ExplorerViewModel as a string, the key for the binds map entry.
 */
package org.callavia.phoneos.explorer;

public final class ExplorerViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "org.callavia.phoneos.explorer.ExplorerViewModel";

  static ExplorerViewModel keepFieldType;
}
