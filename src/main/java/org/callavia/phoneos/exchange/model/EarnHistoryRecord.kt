package org.callavia.phoneos.exchange.model

/**
 * 理财历史记录
 */
data class EarnHistoryRecord(
    val coinName: String = "",
    val type: String = "",
    val amount: Double = 0.0,
    val timestamp: Long = 0,
    val status: String = ""
)
