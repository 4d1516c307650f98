/*
 * Key name for the Binds entry; it must equal DAppViewModel's fully qualified class name.
 */
package org.callavia.phoneos.dapp;

public final class DAppViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static DAppViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.dapp.DAppViewModel";
}
