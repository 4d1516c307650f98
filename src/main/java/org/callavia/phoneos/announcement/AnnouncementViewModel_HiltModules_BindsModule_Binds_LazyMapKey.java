/*
 * Holds the lazy map key name, which must equal AnnouncementViewModel's fully qualified class
 * name.
 */
package org.callavia.phoneos.announcement;

public final class AnnouncementViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AnnouncementViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.announcement.AnnouncementViewModel";
}
