package org.callavia.phoneos.openclaw.service;

import dagger.MembersInjector;
import dagger.internal.Provider;

/**
 * Fills screenCaptureManager on a service that Android has already created, because its constructor
 * cannot take dependencies.
 */
public final class ScreenCaptureService_MembersInjector implements MembersInjector<ScreenCaptureService> {
  private final Provider<ScreenCaptureManager> screenCaptureManagerProvider;

  private ScreenCaptureService_MembersInjector(Provider<ScreenCaptureManager> screenCaptureManagerProvider) {
    this.screenCaptureManagerProvider = screenCaptureManagerProvider;
  }

  @Override
  public void injectMembers(ScreenCaptureService instance) {
    injectScreenCaptureManager(instance, screenCaptureManagerProvider.get());
  }

  public static MembersInjector<ScreenCaptureService> create(
      Provider<ScreenCaptureManager> screenCaptureManagerProvider) {
    return new ScreenCaptureService_MembersInjector(screenCaptureManagerProvider);
  }

  public static void injectScreenCaptureManager(ScreenCaptureService instance,
      ScreenCaptureManager screenCaptureManager) {
    // This is a direct field write, so the field must keep this name and must not be private.
    instance.screenCaptureManager = screenCaptureManager;
  }
}
