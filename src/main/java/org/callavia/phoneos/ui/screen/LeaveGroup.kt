/*
 * Leaves the group, then calls onBack only if leaveGroup returns normally.
 */
package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.social.GroupManager

suspend fun leaveGroup(
    manager: GroupManager,
    groupId: String,
    onBack: () -> Unit
) {
    manager.leaveGroup(groupId)
    onBack()
}
