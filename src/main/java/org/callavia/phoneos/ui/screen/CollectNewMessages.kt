/*
 * Listens to OpenIM's new-message flow for one open chat and feeds matching messages into Compose
 * state. Each message is filtered to this chat, dropped if it repeats a shown one, merged in time
 * order, and its sender recorded for convType 3. The list then scrolls to the end and the chat is
 * marked read. With collectLatest, a newer message cancels unfinished handling of the previous
 * one.
 */
package org.callavia.phoneos.ui.screen

import android.util.Log
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import io.openim.android.sdk.models.Message
import kotlinx.coroutines.flow.collectLatest
import org.callavia.phoneos.social.OpenIMManager

internal suspend fun collectNewMessages(
    convType: Int,
    userId: String?,
    openIMManager: OpenIMManager,
    groupId: String?,
    listState: LazyListState,
    conversationId: String,
    messages: MutableState<List<Message>>,
    groupMembers: MutableState<List<Pair<String, String>>>
) {
    try {
        openIMManager.newMessage.collectLatest { msg ->
            try {
                // With convType 1 and a userId, a message belongs here if the peer sent it or the
                // current user sent it to the peer; otherwise only groupId decides.
                val isForThisChat = if (convType == 1 && userId != null) {
                    msg.sendID == userId ||
                        (msg.sendID == openIMManager.getCurrentUser() && msg.recvID == userId)
                } else if (groupId != null) {
                    msg.groupID == groupId
                } else {
                    false
                }
                if (!isForThisChat) return@collectLatest

                // Skip a message already shown: same sender, text and type
                // within 30 seconds of each other.
                val incoming = msg.textElem?.content ?: ""
                val sender = msg.sendID
                // For example, createTimes 10_000 and 35_000 differ by 25_000, which is under
                // 30_000, so the second copy is skipped.
                val alreadyPresent = messages.value.any { existing ->
                    existing.sendID == sender &&
                        existing.textElem?.content == incoming &&
                        existing.contentType == msg.contentType &&
                        kotlin.math.abs(existing.createTime - msg.createTime) < 30_000
                }
                if (alreadyPresent) return@collectLatest

                val merged = messages.value + msg
                // Sorting after appending keeps the list ascending even when messages arrive out
                // of order.
                messages.value = sortByTimeAsc(merged)
                if (convType == 3) {
                    val senderId = msg.sendID
                    val senderName =
                        msg.senderNickname ?: senderId
                    // A sender already listed keeps its first name; only new ids are added.
                    if (senderId != null &&
                        groupMembers.value.none { it.first == senderId }
                    ) {
                        groupMembers.value =
                            groupMembers.value + Pair(senderId, senderName ?: senderId)
                    }
                }
                try { if (messages.value.isNotEmpty()) listState.animateScrollToItem(messages.value.size - 1) } catch (_: Exception) {}
            } catch (e: Exception) {
                Log.e("IMChatScreen", "Error processing message: ${e.message}")
                // Returning here skips marking the conversation read.
                return@collectLatest
            }
            try {
                openIMManager.markConversationRead(conversationId)
                if (groupId != null) openIMManager.markGroupRead(groupId)
            } catch (_: Exception) {}
        }
    } catch (e: Exception) {
        Log.e("IMChatScreen", "Error collecting messages: ${e.message}")
    }
}
