/*
 * Kicks a member through the manager, then re-reads the member list and the group info so both
 * Compose states match the manager after the removal.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.runtime.MutableState
import org.callavia.phoneos.social.GroupManager

suspend fun kickMember(
    manager: GroupManager,
    groupId: String,
    member: GroupManager.GroupMember,
    members: MutableState<List<GroupManager.GroupMember>>,
    groupInfo: MutableState<GroupManager.GroupInfo?>
) {
    manager.kickMember(groupId, member.userID)
    val updated = manager.getGroupMembers(groupId)
    members.value = updated
    groupInfo.value = manager.getGroupInfo(groupId)
}
