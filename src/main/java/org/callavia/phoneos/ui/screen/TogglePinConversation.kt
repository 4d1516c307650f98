/*
 * Flips a conversation's pin state and refreshes the list, or reports failure to the caller.
 */
package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.social.OpenIMManager

/**
 * Pin/unpin a conversation to the top of the list.
 */
internal suspend fun togglePinConversation(
    manager: OpenIMManager,
    conversation: io.openim.android.sdk.models.ConversationInfo,
    isPinned: Boolean,
    errorMessage: androidx.compose.runtime.MutableState<String>,
) {
    // Sends the inverse of isPinned: false requests pinning, true requests unpinning.
    val ok = manager.setConversationPinned(conversation.conversationID, !isPinned)
    if (ok) {
        manager.loadConversations()
    } else {
        errorMessage.value = "操作失败 / Operation failed"
    }
}
