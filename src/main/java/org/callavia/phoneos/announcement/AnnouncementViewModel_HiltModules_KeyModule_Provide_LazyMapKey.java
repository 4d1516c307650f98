/*
 * Holds the key name for the KeyModule map entry, which must match AnnouncementViewModel's fully
 * qualified class name.
 */
package org.callavia.phoneos.announcement;

public final class AnnouncementViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AnnouncementViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.announcement.AnnouncementViewModel";
}
