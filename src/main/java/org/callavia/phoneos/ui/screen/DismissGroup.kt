/*
 * Dismisses the group, then calls onBack only if dismissGroup returns normally.
 */
package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.social.GroupManager

suspend fun dismissGroup(
    manager: GroupManager,
    groupId: String,
    onBack: () -> Unit
) {
    manager.dismissGroup(groupId)
    onBack()
}
