/*
 * Mutes one member for a fixed duration, then reloads the whole member list into Compose state so
 * the screen recomposes with the refreshed members.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.runtime.MutableState
import org.callavia.phoneos.social.GroupManager

suspend fun muteMember(
    manager: GroupManager,
    groupId: String,
    member: GroupManager.GroupMember,
    members: MutableState<List<GroupManager.GroupMember>>
) {
    // Fixed mute duration
    manager.muteMember(groupId, member.userID, 3600L)
    val updated = manager.getGroupMembers(groupId)
    members.value = updated
}
