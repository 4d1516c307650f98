/*
 * Declares one method that takes an AchievementsActivity for injection.
 */
package org.callavia.phoneos.dex;

public interface AchievementsActivity_GeneratedInjector {
  void injectAchievementsActivity(AchievementsActivity achievementsActivity);
}
