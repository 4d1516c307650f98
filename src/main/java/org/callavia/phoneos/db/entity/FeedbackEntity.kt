package org.callavia.phoneos.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Locally stored feedback entry; [synced] tells whether it has been sent.
 */
@Entity(tableName = "feedback")
data class FeedbackEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val title: String,
    val type: String,
    val description: String,
    val deviceModel: String,
    val osVersion: String,
    val appVersion: String,
    val walletAddress: String,
    val rpcEndpoint: String,
    @ColumnInfo(name = "createdAt")
    val timestamp: Long,
    val synced: Boolean = false
)
