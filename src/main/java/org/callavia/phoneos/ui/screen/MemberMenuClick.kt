/*
 * Click handler for a member row. It puts the member into showMemberMenu only when the removal
 * test in MemberListItem also passes.
 */
package org.callavia.phoneos.ui.screen

internal class MemberMenuClick(
    private val isAdminOrOwner: Boolean,
    private val member: org.callavia.phoneos.social.GroupManager.GroupMember,
    private val myUserId: String,
    private val showMemberMenu: androidx.compose.runtime.MutableState<org.callavia.phoneos.social.GroupManager.GroupMember?>,
) : () -> Unit {
    override fun invoke() {
        // For example, your own row, or a member with a roleLevel of 3 or more, does nothing.
        if (isAdminOrOwner && member.userID != myUserId && member.roleLevel < 3) {
            showMemberMenu.value = member
        }
    }
}
