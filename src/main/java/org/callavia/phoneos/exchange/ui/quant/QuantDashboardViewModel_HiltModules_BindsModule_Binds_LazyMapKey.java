/*
 * Holds QuantDashboardViewModel's fully qualified name, the string form of the BindsModule entry's
 * lazy key.
 */
package org.callavia.phoneos.exchange.ui.quant;

public final class QuantDashboardViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "org.callavia.phoneos.exchange.ui.quant.QuantDashboardViewModel";

  static QuantDashboardViewModel keepFieldType;
}
