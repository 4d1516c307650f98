/*
 * Exposes KeyModule.provide() as a Factory<Boolean>. create() returns one shared instance, which
 * the holder class builds on first access, and get() boxes the constant true returned by
 * provide().
 */
package org.callavia.phoneos.announcement;

import dagger.internal.Factory;

public final class AnnouncementViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AnnouncementViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AnnouncementViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AnnouncementViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AnnouncementViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
