package org.callavia.phoneos.social

/** Sorts group members by role level, highest first. */
internal class GroupMemberRoleLevelComparator : Comparator<GroupManager.GroupMember> {
    override fun compare(a: GroupManager.GroupMember, b: GroupManager.GroupMember): Int {
        // The arguments are swapped so the higher roleLevel sorts first. Equal levels stay in
        // their original order under a stable sort.
        return compareValues(b.roleLevel, a.roleLevel)
    }
}
