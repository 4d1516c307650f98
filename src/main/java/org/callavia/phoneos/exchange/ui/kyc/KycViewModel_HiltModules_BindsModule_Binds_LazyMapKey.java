/*
 * Stores KycViewModel's fully qualified name as the lazy key for BindsModule's entry.
 */
package org.callavia.phoneos.exchange.ui.kyc;

public final class KycViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static KycViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.exchange.ui.kyc.KycViewModel";
}
