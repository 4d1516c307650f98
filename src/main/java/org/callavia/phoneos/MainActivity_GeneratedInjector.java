package org.callavia.phoneos;

/**
 * Fields are injected because Android constructs the activity itself.
 */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
