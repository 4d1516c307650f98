/*
 * Declares one method that takes a WatchAlertActivity for injection.
 */
package org.callavia.phoneos.dex;

public interface WatchAlertActivity_GeneratedInjector {
  void injectWatchAlertActivity(WatchAlertActivity watchAlertActivity);
}
