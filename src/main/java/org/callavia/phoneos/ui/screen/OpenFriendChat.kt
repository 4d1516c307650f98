/*
 * Finds a friend's single chat conversation and navigates to it.
 */
package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.social.OpenIMManager

/**
 * Open a single chat with a friend.
 */
internal suspend fun openFriendChat(
    manager: OpenIMManager,
    friend: OpenIMManager.FriendInfo,
    onNavigateToChat: (
        String?, String?, String, String, Int,
    ) -> Unit,
) {
    val realConv = manager.getOneConversation(friend.userID, 1)
    // When no conversation exists yet, an ID is built from the user ID, so user42 gives si_user42.
    val convId = realConv?.conversationID ?: "si_${friend.userID}"
    onNavigateToChat(convId, null, friend.userID, friend.nickname, 1)
}
