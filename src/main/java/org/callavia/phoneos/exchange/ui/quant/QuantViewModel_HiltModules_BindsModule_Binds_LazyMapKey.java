/*
 * Holds QuantViewModel's fully qualified name, the string form of the BindsModule entry's key.
 */
package org.callavia.phoneos.exchange.ui.quant;

public final class QuantViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "org.callavia.phoneos.exchange.ui.quant.QuantViewModel";

  static QuantViewModel keepFieldType;
}
