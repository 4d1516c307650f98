/*
 * Holds WorldCupViewModel's fully qualified name, the string form of the KeyModule entry's lazy
 * key.
 */
package org.callavia.phoneos.exchange.ui.prediction;

public final class WorldCupViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "org.callavia.phoneos.exchange.ui.prediction.WorldCupViewModel";

  static WorldCupViewModel keepFieldType;
}
