/*
 * Stores FuturesTradingViewModel's fully qualified name as the lazy key for BindsModule's map
 * entry.
 */
package org.callavia.phoneos.exchange.ui.futures;

public final class FuturesTradingViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static FuturesTradingViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.exchange.ui.futures.FuturesTradingViewModel";
}
