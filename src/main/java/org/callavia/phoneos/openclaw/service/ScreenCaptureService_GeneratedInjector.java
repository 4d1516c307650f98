package org.callavia.phoneos.openclaw.service;

/**
 * Fields are injected because Android constructs the service itself.
 */
public interface ScreenCaptureService_GeneratedInjector {
  void injectScreenCaptureService(ScreenCaptureService screenCaptureService);
}
