/*
 * Stores P2PViewModel's fully qualified name as the lazy key for BindsModule's entry.
 */
package org.callavia.phoneos.exchange.ui.p2p;

public final class P2PViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static P2PViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.exchange.ui.p2p.P2PViewModel";
}
