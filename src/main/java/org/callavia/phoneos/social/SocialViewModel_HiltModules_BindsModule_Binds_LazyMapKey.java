/*
 * Holds SocialViewModel's full class name for its lazy map key. The string must change whenever
 * the class is renamed or moved.
 */
package org.callavia.phoneos.social;

public final class SocialViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SocialViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.social.SocialViewModel";
}
