/*
 * Saves a new group name and description, then reloads the group info. actionLoading stays true
 * for the whole sequence.
 */
package org.callavia.phoneos.ui.screen

/** Save group name / description, then refresh [groupInfo]. */
internal class UpdateGroupAction(
    private val groupManager: org.callavia.phoneos.social.GroupManager,
    private val groupId: String,
    private val newName: String,
    private val newDesc: String,
    private val actionLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val groupInfo: androidx.compose.runtime.MutableState<org.callavia.phoneos.social.GroupManager.GroupInfo?>,
) {
    suspend operator fun invoke() {
        actionLoading.value = true
        // Blank fields are sent as null. For example, newName "  " becomes null.
        groupManager.updateGroupInfo(
            groupId,
            newName.takeIf { it.isNotBlank() },
            newDesc.takeIf { it.isNotBlank() },
        )
        // Re-reads the info from groupManager instead of applying the edits locally, so the screen
        // shows what the manager returns.
        groupInfo.value = groupManager.getGroupInfo(groupId)
        actionLoading.value = false
    }
}
