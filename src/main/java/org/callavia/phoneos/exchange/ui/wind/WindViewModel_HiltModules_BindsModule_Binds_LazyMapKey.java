/*
 * Holds the full class name of WindViewModel as a string, the key for the binds map entry.
 */
package org.callavia.phoneos.exchange.ui.wind;

public final class WindViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "org.callavia.phoneos.exchange.ui.wind.WindViewModel";

  static WindViewModel keepFieldType;
}
