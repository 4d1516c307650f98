/*
 * Joins a product's offer terms, such as level, price, days and return, with order state such as
 * earnings, boosts, timestamps and logs.
 */
package org.callavia.phoneos.exchange.model

/**
 * Every property has a default, so any subset of fields builds; missing strings stay null, numbers
 * zero and logs empty.
 */
data class WindProduct(
    val id: Long = 0,
    val level: String? = null,
    val roi: Int = 0,
    val investDays: Int = 0,
    val price: Double = 0.0,
    val coinName: String? = null,
    val displayName: String? = null,
    val available: String? = null,
    val baseEarnings: Double = 0.0,
    val maxBoost: Int = 0,
    val boostEach: Double = 0.0,
    val currentEarnings: Double = 0.0,
    val releasedAmount: Double = 0.0,
    val createdAt: Long = 0,
    val expiresAt: Long = 0,
    val lastSettleAt: Long = 0,
    val boostCount: Int = 0,
    val status: String? = null,
    val orderNo: String? = null,
    val ratePerSecond: Double = 0.0,
    val totalAva: Double = 0.0,
    val boostLogs: List<WindBoostLog> = emptyList(),
    val payCoinName: String? = null,
    val payDisplayName: String? = null
)
