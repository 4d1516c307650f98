package org.callavia.phoneos.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 好友实体
 */
@Entity(tableName = "friends")
data class FriendEntity(
    val openimId: String,             // OpenIM 用户 ID
    val addedByOpenimId: String,
    val displayName: String?,         // 昵称
    val remark: String?,              // 备注名
    val avatarUrl: String?,           // 头像 URL
    val status: String,               // 好友状态
    val bio: String?,                 // 简介
    val pobScore: Int = 0,            // POB 评分
    val addedAt: Long = System.currentTimeMillis(),  // 添加时间
    val lastMessageAt: Long? = null,  // 最后消息时间
    val isOnline: Boolean = false,    // 在线状态
    @PrimaryKey
    val address: String = openimId    // PROBE 地址
)
