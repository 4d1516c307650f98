package org.callavia.phoneos.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * address is the primary key, so there is one row per address; it defaults to openimId. updatedAt
 * defaults to when the object is built, not when it is saved.
 */
@Entity(tableName = "user_profiles")
data class UserProfileEntity(
    val openimId: String,
    val did: String,
    val displayName: String?,
    val avatar: String?,
    val pobScore: Int = 0,
    val pobRank: String?,
    @ColumnInfo(name = "agent_count")
    val agentCount: Int = 0,
    @ColumnInfo(name = "invite_code")
    val inviteCode: String?,
    val updatedAt: Long = System.currentTimeMillis(),
    @PrimaryKey
    val address: String = openimId,
    val bio: String? = null,
    val pobScoreRefreshedAt: Long = 0
)
