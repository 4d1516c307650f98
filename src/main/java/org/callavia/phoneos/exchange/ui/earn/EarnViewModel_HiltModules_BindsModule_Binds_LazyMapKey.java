/*
 * Holds the view model's fully qualified class name as a string map key; keepFieldType only
 * references it.
 */
package org.callavia.phoneos.exchange.ui.earn;

public final class EarnViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static EarnViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.exchange.ui.earn.EarnViewModel";
}
