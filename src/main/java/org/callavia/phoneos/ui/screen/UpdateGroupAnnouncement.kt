/*
 * Passes the announcement to updateGroupInfo as a named argument, then reloads the group info into
 * Compose state so the screen recomposes with it.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.runtime.MutableState
import org.callavia.phoneos.social.GroupManager

suspend fun updateGroupAnnouncement(
    manager: GroupManager,
    groupId: String,
    announcement: String,
    groupInfo: MutableState<GroupManager.GroupInfo?>
) {
    manager.updateGroupInfo(groupId, announcement = announcement)
    groupInfo.value = manager.getGroupInfo(groupId)
}
