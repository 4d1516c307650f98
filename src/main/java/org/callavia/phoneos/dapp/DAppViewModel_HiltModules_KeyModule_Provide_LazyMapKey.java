/*
 * Key name for the KeyModule entry, matching DAppViewModel's fully qualified class name.
 */
package org.callavia.phoneos.dapp;

public final class DAppViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static DAppViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.dapp.DAppViewModel";
}
