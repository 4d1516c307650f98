package org.callavia.phoneos.wallet

/** 本地地址簿条目。
 *  favorite = 用户收藏；
 *  lastUsedMs = 上次使用时间戳。 */
data class AddressEntry(
    val address: String,
    val chain: String,
    val alias: String = "",
    val verified: Boolean = false,
    val favorite: Boolean = false,
    val lastUsedMs: Long = 0L
)
