/*
 * Declares one method that takes a DailyBriefActivity for injection.
 */
package org.callavia.phoneos.dex;

public interface DailyBriefActivity_GeneratedInjector {
  void injectDailyBriefActivity(DailyBriefActivity dailyBriefActivity);
}
