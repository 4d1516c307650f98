package org.callavia.phoneos.ui.screen

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import io.openim.android.sdk.models.Message
import kotlinx.coroutines.flow.collectLatest
import org.callavia.phoneos.social.GroupManager
import org.callavia.phoneos.social.OpenIMManager

/**
 * When OpenIM reports a change to this conversation, reload the latest page
 * of its history and, for groups, refresh the member count.
 */
internal suspend fun collectConversationChanges(
    openIMManager: OpenIMManager,
    conversationId: String,
    pageSize: Int,
    convType: Int,
    groupId: String?,
    messages: MutableState<List<Message>>,
    hasMore: MutableState<Boolean>,
    groupMemberCount: MutableIntState
) {
    try {
        // A newer change cancels a reload still running for the previous one.
        openIMManager.conversationChanged.collectLatest { changed ->
            if (changed != conversationId) return@collectLatest
            try {
                val fresh = openIMManager.getHistory(conversationId, null, pageSize)
                // An empty page keeps the shown list rather than blanking it.
                if (fresh.isNotEmpty()) {
                    // Probe Smile's replies are kept on this screen only: the shown ones the history page lacks stay.
                    val stored = fresh.mapTo(HashSet()) { it.clientMsgID }
                    messages.value = sortByTimeAsc(fresh + messages.value.filter { it.sendID == PROBE_SMILE_USER_ID && it.clientMsgID !in stored })
                    // A full page means older history may remain: 20 of pageSize 20 sets true, 19
                    // sets false.
                    hasMore.value = fresh.size >= pageSize
                }
            } catch (_: Exception) {
            }
            // Keep member count fresh too
            if (convType == 3 && !groupId.isNullOrBlank()) {
                // A failed or null lookup keeps the previous count.
                runCatching {
                    val gm = GroupManager(openIMManager).getGroupInfo(groupId)
                    groupMemberCount.intValue = gm?.memberCount ?: groupMemberCount.intValue
                }
            }
        }
    } catch (e: Exception) {
        Log.e("IMChatScreen", "conversationChanged collect error", e)
    }
}
