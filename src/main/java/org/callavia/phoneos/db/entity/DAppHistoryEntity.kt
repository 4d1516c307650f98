package org.callavia.phoneos.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * dApp browsing history entry.
 *
 * @property id Auto-generated primary key
 * @property url URL of the visited dApp
 * @property title Page title when visited
 * @property iconUrl Optional URL to the dApp's icon
 * @property visitedAt Timestamp of visit
 */
@Entity(tableName = "dapp_history")
data class DAppHistoryEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val url: String,
    val title: String,
    val iconUrl: String? = null,
    val visitedAt: Long = System.currentTimeMillis()
)
