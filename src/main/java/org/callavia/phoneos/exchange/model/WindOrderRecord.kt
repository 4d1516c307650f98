package org.callavia.phoneos.exchange.model

// ===================== 申购订单记录 =====================

data class WindOrderRecord(
    val orderNo: String? = null,
    val amount: Double = 0.0,
    val status: String? = null,
    val createdAt: Long = 0L,
    val displayName: String? = null
)
