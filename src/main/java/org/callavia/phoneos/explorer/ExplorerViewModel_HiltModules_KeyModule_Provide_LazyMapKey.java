/*
 * Holds the full class name of ExplorerViewModel as a string, the key of the key-module map entry.
 */
package org.callavia.phoneos.explorer;

public final class ExplorerViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "org.callavia.phoneos.explorer.ExplorerViewModel";

  static ExplorerViewModel keepFieldType;
}
