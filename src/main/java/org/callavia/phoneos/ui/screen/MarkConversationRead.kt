/*
 * Marks one conversation as read by its ID, without reloading the list or reporting failure.
 */
package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.social.OpenIMManager

/**
 * Mark conversation as read.
 */
internal suspend fun markConversationRead(
    manager: OpenIMManager,
    conversation: io.openim.android.sdk.models.ConversationInfo,
) {
    manager.markConversationRead(conversation.conversationID)
}
