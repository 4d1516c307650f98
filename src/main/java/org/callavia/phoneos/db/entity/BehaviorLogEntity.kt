package org.callavia.phoneos.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Cached behavior log entry.
 */
@Entity(
    tableName = "behavior_logs",
    indices = [Index("timestamp"), Index("actionType")]
)
/**
 * Leaving id at 0 lets Room assign a new row id on insert; timestamp and behaviorType (column actionType) are indexed.
 */
data class BehaviorLogEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    val timestamp: Long,

    @ColumnInfo(name = "actionType")
    val behaviorType: String,
    val description: String,
    @ColumnInfo(name = "scoreDelta")
    val scoreImpact: Double,
    val blockNumber: Long,
    val transactionHash: String?,
    @ColumnInfo(name = "address")
    val walletAddress: String,
    val epoch: Long,

    val metadata: String? = null
)
