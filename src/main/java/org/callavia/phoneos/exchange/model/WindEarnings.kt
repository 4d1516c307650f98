package org.callavia.phoneos.exchange.model

/** Wind earnings summary */
data class WindEarnings(
    val balance: Double = 0.0,
    val realTimeBalance: Double = 0.0,
    val totalRatePerSecond: Double = 0.0,
    val totalWithdrawn: Double = 0.0,
    val spotAvailable: Double = 0.0,
    val displayName: String? = null,
    val serverTime: Long = 0L,
    val withdrawable: Double = 0.0,
    val pending: Double = 0.0,
    val queued: Double = 0.0,
    val dailyCap: Double = 0.0,
    val dailyUsed: Double = 0.0,
    val dailyRemaining: Double = 0.0,
    val settlementWindowDays: Int = 7,
)
