package org.callavia.phoneos.announcement

/**
 * 公告 DTO —— 客户端侧。
 */
data class SystemAnnouncement(
    val id: Long,
    val title: String,
    val content: String,
    val imageUrl: String? = null,
    val ctaUrl: String? = null,
    /** 首页 popup 仅 level >= 1 才会弹 */
    val level: Int = 0,
    val publishAt: Long = 0,
    val expireAt: Long? = null,
)
