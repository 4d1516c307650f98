/*
 * Caches user profiles keyed by address, with a score, a rank and refresh timestamps.
 * observeByAddress emits null until a row exists and again after it is deleted. updatePobScore
 * writes the score fields and the timestamps in one statement. deleteStale prunes profiles by
 * updatedAt.
 */
package org.callavia.phoneos.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import org.callavia.phoneos.db.entity.UserProfileEntity

@Dao
interface ProfileDao {

    // Queries
    @Query("SELECT * FROM user_profiles WHERE address = :address LIMIT 1")
    suspend fun getByAddress(address: String): UserProfileEntity?

    @Query("SELECT * FROM user_profiles WHERE address = :address LIMIT 1")
    fun observeByAddress(address: String): Flow<UserProfileEntity?>

    /**
     * Uses the same wildcard rules as friend search, ranked by pobScore from highest to lowest.
     */
    @Query("""
        SELECT * FROM user_profiles
        WHERE displayName LIKE '%' || :query || '%'
        OR openimId LIKE '%' || :query || '%'
        OR address LIKE '%' || :query || '%'
        ORDER BY pobScore DESC
    """)
    fun search(query: String): Flow<List<UserProfileEntity>>

    /**
     * Returns the highest scores first, capped at limit rows (50 by default).
     */
    @Query("SELECT * FROM user_profiles ORDER BY pobScore DESC LIMIT :limit")
    fun getTopByPobScore(limit: Int = 50): Flow<List<UserProfileEntity>>

    // Inserts
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(profile: UserProfileEntity)

    /**
     * Profiles whose key conflicts are replaced row by row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(profiles: List<UserProfileEntity>)

    @Update
    suspend fun update(profile: UserProfileEntity)

    // Targeted update
    @Query("""
        UPDATE user_profiles
        SET pobScore = :score, pobRank = :rank, pobScoreRefreshedAt = :updatedAt, updatedAt = :updatedAt
        WHERE address = :address
    """)
    /**
     * updatedAt defaults to the time of the call and is written to both timestamp columns, so a
     * score refresh also protects the row from deleteStale. For example, a refresh at 1000
     * survives deleteStale(900). An unknown address changes nothing.
     */
    suspend fun updatePobScore(
        address: String,
        score: Int,
        rank: String,
        updatedAt: Long = System.currentTimeMillis()
    )

    // Delete
    @Delete
    suspend fun delete(profile: UserProfileEntity)

    @Query("DELETE FROM user_profiles WHERE address = :address")
    suspend fun deleteByAddress(address: String)

    /**
     * Returns the number of profiles deleted. Rows stamped exactly at beforeTimestamp are kept.
     */
    @Query("DELETE FROM user_profiles WHERE updatedAt < :beforeTimestamp")
    suspend fun deleteStale(beforeTimestamp: Long): Int

    @Query("DELETE FROM user_profiles")
    suspend fun deleteAll()

    // Count
    @Query("SELECT COUNT(*) FROM user_profiles")
    suspend fun getCount(): Int
}
