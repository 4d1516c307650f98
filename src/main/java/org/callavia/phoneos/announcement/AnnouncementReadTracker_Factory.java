/*
 * Supplies AnnouncementReadTracker instances built from an Android Context. get() asks the
 * provider for the context every time and passes it to newInstance(), which calls the constructor,
 * so each call returns a fresh tracker. The factory itself is obtainable only through create().
 */
package org.callavia.phoneos.announcement;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AnnouncementReadTracker_Factory implements Factory<AnnouncementReadTracker> {
  private final Provider<Context> contextProvider;

  private AnnouncementReadTracker_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AnnouncementReadTracker get() {
    return newInstance(contextProvider.get());
  }

  public static AnnouncementReadTracker_Factory create(Provider<Context> contextProvider) {
    return new AnnouncementReadTracker_Factory(contextProvider);
  }

  public static AnnouncementReadTracker newInstance(Context context) {
    return new AnnouncementReadTracker(context);
  }
}
