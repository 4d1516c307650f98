package org.callavia.phoneos.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 群组实体
 */
@Entity(tableName = "chat_groups")
data class GroupEntity(
    @PrimaryKey
    val callaViaGroupId: String,      // 群ID
    val name: String,                 // 群名称
    val description: String?,         // 群描述
    val avatar: String?,              // 群头像 URL
    val ownerAddress: String,         // 群主地址
    val memberCount: Int = 0,         // 成员数量
    val maxMembers: Int = 300,        // 最大成员数
    val myRole: String = "member",    // 我的角色
    val agentId: String?,             // 绑定的 Agent ID
    val createdAt: Long = System.currentTimeMillis(),
    val myMuteStatus: Boolean = false, // 消息免打扰
    val isPublic: Boolean = true,     // 是否公开群
    val announcement: String? = null,  // 群公告
    val inviteLink: String? = null,    // 邀请链接
    val isOwner: Boolean = false,
    val lastMessageAt: Long? = null
)
