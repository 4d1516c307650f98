/*
 * Supplies ScreenCaptureManager instances to Dagger. create stores a Context provider once; each
 * get pulls a Context from it and passes it to newInstance, which calls the constructor.
 */
package org.callavia.phoneos.openclaw.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ScreenCaptureManager_Factory implements Factory<ScreenCaptureManager> {
  private final Provider<Context> contextProvider;

  private ScreenCaptureManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ScreenCaptureManager get() {
    // Which Context comes back, and whether it is the same one each time, is decided by the
    // binding behind contextProvider, not by this factory.
    return newInstance(contextProvider.get());
  }

  public static ScreenCaptureManager_Factory create(Provider<Context> contextProvider) {
    return new ScreenCaptureManager_Factory(contextProvider);
  }

  public static ScreenCaptureManager newInstance(Context context) {
    return new ScreenCaptureManager(context);
  }
}
