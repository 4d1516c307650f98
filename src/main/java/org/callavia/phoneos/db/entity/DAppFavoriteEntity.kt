package org.callavia.phoneos.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * dApp favorite entry.
 *
 * @property url Primary key, the dApp URL
 * @property name Display name
 * @property emoji Emoji representation
 * @property category dApp category
 * @property description dApp description
 * @property addedAt Timestamp when added to favorites
 * @property sortOrder Position among the favorites, ascending
 */
@Entity(tableName = "dapp_favorites")
data class DAppFavoriteEntity(
    @PrimaryKey val url: String,
    val name: String,
    val emoji: String,
    val category: String,
    val description: String,
    val addedAt: Long = System.currentTimeMillis(),
    val sortOrder: Int = 0
)
