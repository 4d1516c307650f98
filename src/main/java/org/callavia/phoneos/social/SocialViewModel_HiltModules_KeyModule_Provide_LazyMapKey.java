/*
 * Holds SocialViewModel's full class name for the KeyModule map key. The string must track renames
 * of the class.
 */
package org.callavia.phoneos.social;

public final class SocialViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static SocialViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.social.SocialViewModel";
}
