/*
 * Key name for the Binds map entry; it must equal DAppDiscoveryViewModel's fully qualified class
 * name.
 */
package org.callavia.phoneos.dapp;

public final class DAppDiscoveryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static DAppDiscoveryViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.dapp.DAppDiscoveryViewModel";
}
