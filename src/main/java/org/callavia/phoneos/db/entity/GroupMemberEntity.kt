package org.callavia.phoneos.db.entity

/**
 * 群成员实体
 */
data class GroupMemberEntity(
    val groupId: String,
    val address: String,
    val openimId: String,
    val nickname: String?,
    val role: String = "member",      // 成员角色
    val joinedAt: Long = System.currentTimeMillis(),
    val isMuted: Boolean = false,
    val isOnline: Boolean = false
)
