/*
 * Holds WorldCupViewModel's fully qualified name, the string form of the BindsModule entry's lazy
 * key.
 */
package org.callavia.phoneos.exchange.ui.prediction;

public final class WorldCupViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "org.callavia.phoneos.exchange.ui.prediction.WorldCupViewModel";

  static WorldCupViewModel keepFieldType;
}
