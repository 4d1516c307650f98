package org.callavia.phoneos.db.entity

import androidx.room.Entity

/**
 * 群成员实体
 */
@Entity(tableName = "group_members", primaryKeys = ["callaViaGroupId", "address"])
data class GroupMemberEntity(
    val callaViaGroupId: String,
    val address: String,
    val openimId: String,
    val nickname: String?,
    val role: String = "member",      // 成员角色
    val joinedAt: Long = System.currentTimeMillis(),
    val isMuted: Boolean = false,
    val isOnline: Boolean = false
)
