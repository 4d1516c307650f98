/*
 * Declares one method that takes a RewardsCenterActivity for injection.
 */
package org.callavia.phoneos.dex;

public interface RewardsCenterActivity_GeneratedInjector {
  void injectRewardsCenterActivity(RewardsCenterActivity rewardsCenterActivity);
}
