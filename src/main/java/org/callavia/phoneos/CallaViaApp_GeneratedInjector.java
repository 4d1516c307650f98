package org.callavia.phoneos;

/**
 * Fields are injected because Android constructs the application itself.
 */
public interface CallaViaApp_GeneratedInjector {
  void injectCallaViaApp(CallaViaApp callaViaApp);
}
