/*
 * Supplies the key for the BindsModule map entry, as the ProAIChatViewModel class name string.
 */
package org.callavia.phoneos.exchange.proai;

public final class ProAIChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  @SuppressWarnings("unused")
  static ProAIChatViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.exchange.proai.ProAIChatViewModel";
}
