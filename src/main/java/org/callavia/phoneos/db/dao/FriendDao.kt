/*
 * Reads and edits the friends table. Each row holds an address plus a status string; the queries
 * use 'accepted', 'blocked', 'pending_received' and 'pending_sent'. Lists are Flows, so screens
 * refresh on any change to the table. Edits are either whole-row writes through insert and update,
 * or single-column updates matched by address. Because insert uses REPLACE, it also acts as an
 * upsert.
 */
package org.callavia.phoneos.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import org.callavia.phoneos.db.entity.FriendEntity

@Dao
interface FriendDao {

    // Queries
    @Query("SELECT * FROM friends WHERE status = :status ORDER BY remark ASC")
    fun getByStatus(status: String): Flow<List<FriendEntity>>

    @Query("SELECT * FROM friends WHERE status = 'accepted' ORDER BY remark ASC")
    fun getAcceptedFriends(): Flow<List<FriendEntity>>

    @Query("SELECT * FROM friends WHERE status = 'blocked' ORDER BY remark ASC")
    fun getBlockedUsers(): Flow<List<FriendEntity>>

    @Query("SELECT * FROM friends WHERE status = 'pending_received' ORDER BY addedAt DESC")
    fun getPendingReceivedRequests(): Flow<List<FriendEntity>>

    @Query("SELECT * FROM friends WHERE status = 'pending_sent' ORDER BY addedAt DESC")
    fun getPendingSentRequests(): Flow<List<FriendEntity>>

    /**
     * Combines requests in both directions, with the newest addedAt first.
     */
    @Query("""
        SELECT * FROM friends
        WHERE status IN ('pending_received', 'pending_sent')
        ORDER BY addedAt DESC
    """)
    fun getAllPendingRequests(): Flow<List<FriendEntity>>

    /**
     * Returns null when no row has the address. LIMIT 1 picks the first match if there are
     * several.
     */
    @Query("SELECT * FROM friends WHERE address = :address LIMIT 1")
    suspend fun getByAddress(address: String): FriendEntity?

    @Query("SELECT * FROM friends WHERE openimId = :openimId LIMIT 1")
    suspend fun getByOpenimId(openimId: String): FriendEntity?

    @Query("""
        SELECT * FROM friends
        WHERE remark LIKE '%' || :query || '%'
        OR openimId LIKE '%' || :query || '%'
        OR address LIKE '%' || :query || '%'
        ORDER BY status ASC, remark ASC
    """)
    /**
     * The query is wrapped in % wildcards, so % or _ typed in it also act as wildcards, and an
     * empty query matches every row with a non-null column. Sorting status alphabetically gives
     * accepted, blocked, pending_received, pending_sent.
     */
    fun search(query: String): Flow<List<FriendEntity>>

    // Inserts
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(friend: FriendEntity)

    @Update
    suspend fun update(friend: FriendEntity)

    // Targeted updates
    @Query("UPDATE friends SET status = :status WHERE address = :address")
    suspend fun updateStatus(address: String, status: String)

    /**
     * Like the other targeted updates, this changes nothing when no row has the address, and it
     * never creates one.
     */
    @Query("UPDATE friends SET remark = :remark WHERE address = :address")
    suspend fun updateRemark(address: String, remark: String)

    @Query("UPDATE friends SET isOnline = :isOnline WHERE address = :address")
    suspend fun updateOnlineStatus(address: String, isOnline: Boolean)

    @Query("UPDATE friends SET lastMessageAt = :timestamp WHERE address = :address")
    suspend fun updateLastMessageAt(address: String, timestamp: Long)

    // Delete
    @Delete
    suspend fun delete(friend: FriendEntity)

    @Query("DELETE FROM friends WHERE address = :address")
    suspend fun deleteByAddress(address: String)

    @Query("DELETE FROM friends")
    suspend fun deleteAll()

    // Count
    @Query("SELECT COUNT(*) FROM friends WHERE status = 'accepted'")
    suspend fun getAcceptedCount(): Int

    /**
     * Counts only incoming requests, not the ones this user sent.
     */
    @Query("SELECT COUNT(*) FROM friends WHERE status = 'pending_received'")
    suspend fun getPendingReceivedCount(): Int
}
