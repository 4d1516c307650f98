/*
 * Declares one method that takes a DailyCheckinActivity for injection.
 */
package org.callavia.phoneos.dex;

public interface DailyCheckinActivity_GeneratedInjector {
  void injectDailyCheckinActivity(DailyCheckinActivity dailyCheckinActivity);
}
