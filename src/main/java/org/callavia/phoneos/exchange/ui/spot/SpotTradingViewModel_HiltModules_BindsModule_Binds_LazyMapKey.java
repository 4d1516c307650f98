/*
 * Holds the full class name of SpotTradingViewModel as a string, which is the key for the binds
 * map entry.
 */
package org.callavia.phoneos.exchange.ui.spot;

public final class SpotTradingViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "org.callavia.phoneos.exchange.ui.spot.SpotTradingViewModel";

  static SpotTradingViewModel keepFieldType;
}
