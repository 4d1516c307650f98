/*
 * Joins a group voice meeting as audience from a chat card, running the launcher in the given
 * scope and reporting problems as toasts.
 */
package org.callavia.phoneos.ui.screen

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.callavia.phoneos.social.meeting.VoiceMeetingLauncher

internal class IMChatJoinMeetingAction(
    private val groupId: String?,
    private val context: Context,
    private val scope: CoroutineScope,
    private val title: String
) {
    operator fun invoke(roomId: String, hostNick: String) {
        // Without a group id the launcher is never called.
        if (groupId.isNullOrBlank()) {
            Toast.makeText(context, "仅群会议可加入", Toast.LENGTH_SHORT).show()
            return
        }
        scope.launch {
            // The launcher returns a Result; only failures are shown, with a fallback when the
            // exception has no message.
            VoiceMeetingLauncher.joinAsAudience(context, roomId, groupId, title, hostNick)
                .onFailure { e ->
                    Toast.makeText(context, "加入失败: ${e.message ?: "未知"}", Toast.LENGTH_SHORT).show()
                }
        }
    }
}
