/*
 * Sends one invite request for a list of addresses and writes the outcome into Compose state that
 * the caller owns. On success it clears the loading flag, closes the dialog and re-reads the
 * members and the group info. On failure it clears loading and stores an error message.
 */
package org.callavia.phoneos.ui.screen

/**
 * Invite a list of addresses into the group. After success we close the
 * dialog and refresh both the member list and the group info.
 */
internal class InviteMembersAction(
    private val groupManager: org.callavia.phoneos.social.GroupManager,
    private val groupId: String,
    private val addresses: List<String>,
    private val inviteLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val showInviteDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val members: androidx.compose.runtime.MutableState<List<org.callavia.phoneos.social.GroupManager.GroupMember>>,
    private val groupInfo: androidx.compose.runtime.MutableState<org.callavia.phoneos.social.GroupManager.GroupInfo?>,
    private val inviteError: androidx.compose.runtime.MutableState<String?>,
) {
    /**
     * This never sets inviteLoading to true, so the caller must set it before calling; both
     * branches only reset it.
     */
    suspend operator fun invoke() {
        // The refresh calls run only after the invite succeeds, so a failure leaves the old member
        // list and info on screen.
        groupManager.inviteMembers(groupId, addresses)
            .fold(
                onSuccess = {
                    inviteLoading.value = false
                    showInviteDialog.value = false
                    members.value = groupManager.getGroupMembers(groupId)
                    groupInfo.value = groupManager.getGroupInfo(groupId)
                },
                onFailure = { error ->
                    inviteLoading.value = false
                    inviteError.value = error.message ?: "Invite failed"
                },
            )
    }
}
