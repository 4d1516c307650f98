/*
 * Holds ChatViewModel's full class name for the KeyModule map key. The string must track renames
 * of the class.
 */
package org.callavia.phoneos.ui.screen;

public final class ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ChatViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.ui.screen.ChatViewModel";
}
