/*
 * Starts a voice meeting for the group as host through VoiceMeetingLauncher, and reports failure
 * into errorMessage.
 */
package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.social.meeting.VoiceMeetingLauncher

/**
 * Kick off a voice meeting as the group HOST.
 */
internal class StartVoiceMeetingAction(
    private val groupId: String,
    private val context: android.content.Context,
    private val groupInfo: androidx.compose.runtime.MutableState<org.callavia.phoneos.social.GroupManager.GroupInfo?>,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>,
) {
    suspend operator fun invoke() {
        // Falls back to groupId as the meeting name while groupInfo is still null.
        val name = groupInfo.value?.groupName ?: groupId
        VoiceMeetingLauncher
            .startAsHost(context, groupId, name)
            .onFailure {
                // The message includes the exception text, or a fixed fallback when there is none;
                // success leaves errorMessage untouched.
                errorMessage.value = "发起语音会议失败: ${it.message ?: "未知错误"}"
            }
    }
}
