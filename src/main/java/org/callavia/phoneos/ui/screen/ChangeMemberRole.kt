/*
 * Flips a member's role through the manager, then reloads the member list into Compose state.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.runtime.MutableState
import org.callavia.phoneos.social.GroupManager

suspend fun changeMemberRole(
    member: GroupManager.GroupMember,
    manager: GroupManager,
    groupId: String,
    members: MutableState<List<GroupManager.GroupMember>>
) {
    // Role level 2 maps to "member", any other level to "admin"
    val newRole = if (member.roleLevel == 2) "member" else "admin"
    manager.setMemberRole(groupId, member.userID, newRole)
    // The list is re-fetched rather than patched locally, so the state holds whatever
    // getGroupMembers returns after the change.
    val updated = manager.getGroupMembers(groupId)
    members.value = updated
}
