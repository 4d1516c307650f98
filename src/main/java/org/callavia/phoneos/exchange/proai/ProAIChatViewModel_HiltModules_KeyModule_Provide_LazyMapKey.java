/*
 * Supplies the key for the KeyModule map entry as the ProAIChatViewModel class name string,
 * matching the BindsModule key.
 */
package org.callavia.phoneos.exchange.proai;

public final class ProAIChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  @SuppressWarnings("unused")
  static ProAIChatViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.exchange.proai.ProAIChatViewModel";
}
