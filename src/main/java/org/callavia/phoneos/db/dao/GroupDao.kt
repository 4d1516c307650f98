/*
 * Handles group rows in chat_groups and their member rows in group_members, matched through
 * callaViaGroupId. The memberCount column is written only by updateMemberCount, while
 * getMemberCount counts the actual member rows, so the two agree only if callers write the count
 * after changing members. Removing a group fully needs both a group delete and deleteAllMembers
 * for its id. Group and member lists are Flows that re-emit on table changes; single lookups and
 * edits are suspend calls.
 */
package org.callavia.phoneos.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import org.callavia.phoneos.db.entity.GroupEntity
import org.callavia.phoneos.db.entity.GroupMemberEntity

/**
 * Groups and members are separate tables linked by callaViaGroupId. The SQL of deleteGroupById
 * touches only chat_groups, and deleteAllMembers removes a group's members.
 */
@Dao
interface GroupDao {

    // --- Group CRUD ---

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroup(group: GroupEntity)

    /**
     * Matches on the primary key, so a group that is not stored stays absent.
     */
    @Update
    suspend fun updateGroup(group: GroupEntity)

    /**
     * Deletes by the entity's primary key and leaves its member rows behind.
     */
    @Delete
    suspend fun deleteGroup(group: GroupEntity)

    /**
     * Returns null when no group has this id.
     */
    @Query("SELECT * FROM chat_groups WHERE callaViaGroupId = :groupId")
    suspend fun getGroupById(groupId: String): GroupEntity?

    @Query("SELECT * FROM chat_groups ORDER BY lastMessageAt DESC, createdAt DESC")
    fun getAllGroups(): Flow<List<GroupEntity>>

    /**
     * isOwner is a Boolean stored as 1 or 0, so this selects only owned groups.
     */
    @Query("SELECT * FROM chat_groups WHERE isOwner = 1 ORDER BY createdAt DESC")
    fun getOwnedGroups(): Flow<List<GroupEntity>>

    /**
     * role must equal myRole exactly, and results are ordered only by lastMessageAt.
     */
    @Query("SELECT * FROM chat_groups WHERE myRole = :role ORDER BY lastMessageAt DESC")
    fun getGroupsByRole(role: String): Flow<List<GroupEntity>>

    @Query("UPDATE chat_groups SET announcement = :announcement WHERE callaViaGroupId = :groupId")
    suspend fun updateAnnouncement(groupId: String, announcement: String)

    /**
     * The Boolean is stored as 1 or 0.
     */
    @Query("UPDATE chat_groups SET myMuteStatus = :isMuted WHERE callaViaGroupId = :groupId")
    suspend fun updateMuteStatus(groupId: String, isMuted: Boolean)

    /**
     * Overwrites the stored count with the given value without reading group_members.
     */
    @Query("UPDATE chat_groups SET memberCount = :count WHERE callaViaGroupId = :groupId")
    suspend fun updateMemberCount(groupId: String, count: Int)

    @Query("DELETE FROM chat_groups WHERE callaViaGroupId = :groupId")
    suspend fun deleteGroupById(groupId: String)

    /**
     * Leaves group_members untouched; deleteAllGroupMembers clears that table.
     */
    @Query("DELETE FROM chat_groups")
    suspend fun deleteAllGroups()

    @Query("""
        SELECT * FROM chat_groups
        WHERE name LIKE '%' || :query || '%'
        OR description LIKE '%' || :query || '%'
        ORDER BY lastMessageAt DESC
    """)
    /**
     * Has the same wildcard rules as friend search. Matches in name or description are ordered by
     * latest message.
     */
    fun searchGroups(query: String): Flow<List<GroupEntity>>

    // --- Group Member CRUD ---

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMember(member: GroupMemberEntity)

    /**
     * Any member row whose key conflicts is replaced by the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMembers(members: List<GroupMemberEntity>)

    /**
     * role is sorted as text, alphabetically, and members with equal roles are listed oldest
     * joinedAt first.
     */
    @Query("SELECT * FROM group_members WHERE callaViaGroupId = :groupId ORDER BY role, joinedAt")
    fun getGroupMembers(groupId: String): Flow<List<GroupMemberEntity>>

    @Query("SELECT * FROM group_members WHERE callaViaGroupId = :groupId AND role = :role ORDER BY joinedAt")
    fun getMembersByRole(groupId: String, role: String): Flow<List<GroupMemberEntity>>

    /**
     * Returns null when the address is not a member of the group.
     */
    @Query("SELECT * FROM group_members WHERE callaViaGroupId = :groupId AND address = :address")
    suspend fun getMember(groupId: String, address: String): GroupMemberEntity?

    @Query("UPDATE group_members SET role = :role WHERE callaViaGroupId = :groupId AND address = :address")
    suspend fun updateMemberRole(groupId: String, address: String, role: String)

    /**
     * Does nothing when the member row does not exist.
     */
    @Query("UPDATE group_members SET isMuted = :isMuted WHERE callaViaGroupId = :groupId AND address = :address")
    suspend fun updateMemberMute(groupId: String, address: String, isMuted: Boolean)

    /**
     * Deletes by the entity's primary key, while removeMember matches on group id and address.
     */
    @Delete
    suspend fun deleteMember(member: GroupMemberEntity)

    @Query("DELETE FROM group_members WHERE callaViaGroupId = :groupId AND address = :address")
    suspend fun removeMember(groupId: String, address: String)

    @Query("DELETE FROM group_members WHERE callaViaGroupId = :groupId")
    suspend fun deleteAllMembers(groupId: String)

    @Query("DELETE FROM group_members")
    suspend fun deleteAllGroupMembers()

    /**
     * Counts the real member rows, which may differ from the stored memberCount.
     */
    @Query("SELECT COUNT(*) FROM group_members WHERE callaViaGroupId = :groupId")
    suspend fun getMemberCount(groupId: String): Int

    @Query("SELECT COUNT(*) FROM chat_groups")
    suspend fun getGroupCount(): Int
}
