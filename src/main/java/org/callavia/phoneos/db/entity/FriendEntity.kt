package org.callavia.phoneos.db.entity

/**
 * 好友实体
 */
data class FriendEntity(
    val address: String,              // PROBE 地址
    val openimId: String,             // OpenIM 用户 ID
    val nickname: String?,            // 昵称
    val remark: String?,              // 备注名
    val avatar: String?,              // 头像 URL
    val status: String,               // 好友状态
    val bio: String?,                 // 简介
    val pobScore: Int = 0,            // POB 评分
    val addedAt: Long = System.currentTimeMillis(),  // 添加时间
    val lastMessageAt: Long? = null,  // 最后消息时间
    val isOnline: Boolean = false     // 在线状态
)
