package org.callavia.phoneos.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * address is the primary key, so there is one row per address. updatedAt defaults to when the
 * object is built, not when it is saved.
 */
@Entity(tableName = "user_profile")
data class UserProfileEntity(
    @PrimaryKey
    val address: String,
    val nickname: String?,
    val avatar: String?,
    val bio: String?,
    @ColumnInfo(name = "pob_score")
    val pobScore: Int = 0,
    @ColumnInfo(name = "pob_rank")
    val pobRank: String?,
    @ColumnInfo(name = "agent_count")
    val agentCount: Int = 0,
    @ColumnInfo(name = "invite_code")
    val inviteCode: String?,
    @ColumnInfo(name = "updated_at")
    val updatedAt: Long = System.currentTimeMillis()
)
