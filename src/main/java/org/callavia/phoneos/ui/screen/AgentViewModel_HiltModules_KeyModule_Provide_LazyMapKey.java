/*
 * Holds AgentViewModel's full class name for the KeyModule map key. The string must track renames
 * of the class.
 */
package org.callavia.phoneos.ui.screen;

public final class AgentViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AgentViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.ui.screen.AgentViewModel";
}
