/*
 * Keeps dApp favorites and visit history in two separate tables. Favorites are listed by
 * sortOrder, with newer additions first where sortOrder is equal. History is listed newest first
 * and shrinks by age or is cleared completely.
 */
package org.callavia.phoneos.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import org.callavia.phoneos.db.entity.DAppFavoriteEntity
import org.callavia.phoneos.db.entity.DAppHistoryEntity

@Dao
interface DAppDao {

    // Favorites
    @Query("SELECT * FROM dapp_favorites ORDER BY sortOrder ASC, addedAt DESC")
    fun observeFavorites(): Flow<List<DAppFavoriteEntity>>

    /**
     * On a key conflict, REPLACE deletes the existing row and inserts this one, so adding again
     * overwrites the stored entry.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addFavorite(entity: DAppFavoriteEntity)

    @Query("DELETE FROM dapp_favorites WHERE url = :url")
    suspend fun removeFavorite(url: String)

    /**
     * Returns a row count rather than a Boolean, and callers treat any value above 0 as favorited.
     */
    @Query("SELECT COUNT(*) FROM dapp_favorites WHERE url = :url")
    suspend fun isFavorite(url: String): Int

    // History
    @Query("SELECT * FROM dapp_history ORDER BY visitedAt DESC LIMIT :limit")
    fun observeHistory(limit: Int = 50): Flow<List<DAppHistoryEntity>>

    /**
     * Returns the rowid of the inserted row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addHistory(entity: DAppHistoryEntity): Long

    /**
     * Returns how many history rows older than the cutoff were removed.
     */
    @Query("DELETE FROM dapp_history WHERE visitedAt < :beforeTimestamp")
    suspend fun trimHistory(beforeTimestamp: Long): Int

    @Query("DELETE FROM dapp_history")
    suspend fun clearHistory()
}
