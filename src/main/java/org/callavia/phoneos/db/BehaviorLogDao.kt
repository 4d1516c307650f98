/*
 * Stores and queries per-address behavior log rows that carry an epoch, an action type, a
 * timestamp and a scoreDelta. Flow queries emit again whenever the table changes, while suspend
 * queries run once. Rows are removed either for one address or by age across all addresses.
 */
package org.callavia.phoneos.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import org.callavia.phoneos.db.entity.BehaviorLogEntity

@Dao
interface BehaviorLogDao {

    @Insert
    suspend fun insert(log: BehaviorLogEntity): Long

    @Insert
    suspend fun insertAll(logs: List<BehaviorLogEntity>)

    /**
     * Newest first, capped at limit rows (100 by default).
     */
    @Query("SELECT * FROM behavior_logs WHERE address = :address ORDER BY timestamp DESC LIMIT :limit")
    fun getLogsForAddress(address: String, limit: Int = 100): Flow<List<BehaviorLogEntity>>

    @Query("SELECT * FROM behavior_logs WHERE address = :address AND epoch = :epoch ORDER BY timestamp DESC")
    fun getLogsForEpoch(address: String, epoch: Long): Flow<List<BehaviorLogEntity>>

    /**
     * BETWEEN includes both ends, and unlike the other lists this one is oldest first.
     */
    @Query("SELECT * FROM behavior_logs WHERE address = :address AND timestamp BETWEEN :startTime AND :endTime ORDER BY timestamp ASC")
    fun getLogsByTimeRange(address: String, startTime: Long, endTime: Long): Flow<List<BehaviorLogEntity>>

    @Query("SELECT COUNT(*) FROM behavior_logs WHERE address = :address AND epoch = :epoch")
    suspend fun getLogCountForEpoch(address: String, epoch: Long): Int

    @Query("SELECT COUNT(*) FROM behavior_logs WHERE address = :address")
    suspend fun getTotalLogCount(address: String): Int

    /**
     * type is used as a LIKE pattern exactly as passed, so a caller needs % itself for prefix
     * matches such as "tx%". Without a wildcard it is an exact match, which SQLite compares
     * case-insensitively for ASCII.
     */
    @Query("SELECT * FROM behavior_logs WHERE address = :address AND actionType LIKE :type ORDER BY timestamp DESC LIMIT :limit")
    fun getLogsByType(address: String, type: String, limit: Int = 50): Flow<List<BehaviorLogEntity>>

    /**
     * SUM over no rows gives SQL NULL, so an epoch with no logs returns null rather than 0.0.
     */
    @Query("SELECT SUM(scoreDelta) FROM behavior_logs WHERE address = :address AND epoch = :epoch")
    suspend fun getTotalScoreForEpoch(address: String, epoch: Long): Double?

    @Query("DELETE FROM behavior_logs WHERE address = :address")
    suspend fun deleteAllForAddress(address: String)

    /**
     * Returns the number of rows deleted. Because the test is strict, a row stamped exactly
     * beforeTimestamp is kept.
     */
    @Query("DELETE FROM behavior_logs WHERE timestamp < :beforeTimestamp")
    suspend fun deleteOldLogs(beforeTimestamp: Long): Int
}
