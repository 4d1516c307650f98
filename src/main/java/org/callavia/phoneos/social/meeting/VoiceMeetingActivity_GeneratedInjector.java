/*
 * Declares the single method a component implements to inject a VoiceMeetingActivity.
 */
package org.callavia.phoneos.social.meeting;

//Hilt需要知道哪些 Activity 需要注入依赖
public interface VoiceMeetingActivity_GeneratedInjector {
  void injectVoiceMeetingActivity(VoiceMeetingActivity voiceMeetingActivity);
}
