/*
 * Holds ChatViewModel's full class name for its lazy map key. The string must change whenever the
 * class is renamed or moved.
 */
package org.callavia.phoneos.ui.screen;

public final class ChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ChatViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.ui.screen.ChatViewModel";
}
