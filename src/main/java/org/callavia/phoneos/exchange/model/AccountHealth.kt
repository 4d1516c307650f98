package org.callavia.phoneos.exchange.model

/** 账户健康度. */
data class AccountHealth(
    val totalMargin: Double = 0.0,
    val usedMargin: Double = 0.0,
    val availableMargin: Double = 0.0,
    val marginLevel: Double = 0.0,
    val unrealizedPnl: Double = 0.0,
)
