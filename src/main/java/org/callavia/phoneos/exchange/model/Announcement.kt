package org.callavia.phoneos.exchange.model

/**
 * 公告/提醒条目. 除 id、createTime、isRead 外字段均可空.
 */
data class Announcement(
    val id: Long = 0,
    val title: String? = null,
    val content: String? = null,
    val createTime: Long = 0,
    val type: Int? = null,
    val showType: Int? = null,
    val infoType: Int? = null,
    val isRead: Boolean = false,
    val description: String? = null,
    val author: String? = null,
    val img: String? = null,
    val organization: String? = null,
    val linkUrl: String? = null,
    val remark: String? = null,
)
