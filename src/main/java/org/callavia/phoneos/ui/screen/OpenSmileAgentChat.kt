/*
 * Opens the chat with the fixed assistant account.
 */
package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.social.OpenIMManager

/**
 * Open Smile AI assistant chat.
 */
internal suspend fun openSmileAgentChat(
    manager: OpenIMManager,
    onNavigateToChat: (
        String?, String?, String, String, Int,
    ) -> Unit,
) {
    val realConv = manager.getOneConversation("pgold_proai_smile", 1)
    // Falls back to an ID made from the same account ID when no conversation exists yet.
    val convId = realConv?.conversationID ?: "si_pgold_proai_smile"
    onNavigateToChat(convId, null, "pgold_proai_smile", "Probe Smile Agent", 1)
}
