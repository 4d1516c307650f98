/*
 * Renders one row of the group member list. It finds the member by index and works out whether
 * that member is the current user and whether they can be removed. It then passes MemberItem a
 * click handler that may open that member's menu.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class MemberListItem(
    private val items: List<org.callavia.phoneos.social.GroupManager.GroupMember>,
    private val myUserId: String,
    private val isAdminOrOwner: Boolean,
    private val showMemberMenu: androidx.compose.runtime.MutableState<org.callavia.phoneos.social.GroupManager.GroupMember?>,
) {
    // Compose cannot call a class through a composable function type, so the list calls this from its item lambda.
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val member = items[index]
        val isMe = member.userID == myUserId
        // MemberMenuClick repeats this exact test, so change both places together.
        val canRemove = isAdminOrOwner && member.userID != myUserId && member.roleLevel < 3
        // The keys are the three values the handler captures; showMemberMenu is not a key.
        val onClick =
            remember(isAdminOrOwner, member, myUserId) {
                MemberMenuClick(isAdminOrOwner, member, myUserId, showMemberMenu)
            }
        MemberItem(
            member,
            isMe,
            canRemove,
            onClick,
        )
    }
}
