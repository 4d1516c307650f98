/*
 * Queues feedback rows locally. getUnsynced reads rows not yet marked, oldest first, and
 * markSynced flags one row by id. deleteSynced then purges only the flagged rows, so unmarked
 * feedback is never lost by it.
 */
package org.callavia.phoneos.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import org.callavia.phoneos.db.entity.FeedbackEntity

@Dao
interface FeedbackDao {
    @Insert
    suspend fun insert(feedback: FeedbackEntity): Long

    @Query("SELECT * FROM feedback WHERE synced = 0 ORDER BY createdAt ASC")
    suspend fun getUnsynced(): List<FeedbackEntity>

    @Query("UPDATE feedback SET synced = 1 WHERE id = :id")
    suspend fun markSynced(id: Long)

    @Query("DELETE FROM feedback WHERE synced = 1")
    suspend fun deleteSynced()
}
