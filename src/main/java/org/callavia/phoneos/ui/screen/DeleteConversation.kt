/*
 * Deletes a conversation with its messages and refreshes the list, or reports failure through the
 * caller's state.
 */
package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.social.OpenIMManager

/**
 * Delete conversation and its messages.
 */
internal suspend fun deleteConversation(
    manager: OpenIMManager,
    conversation: io.openim.android.sdk.models.ConversationInfo,
    errorMessage: androidx.compose.runtime.MutableState<String>,
) {
    val ok = manager.deleteConversationAndDeleteAllMsg(conversation.conversationID)
    if (ok) {
        manager.loadConversations()
    } else {
        // On success the error state is left unchanged, so an earlier message stays until the
        // caller clears it.
        errorMessage.value = "删除失败 / Delete failed"
    }
}
