/*
 * Holds one prediction round as an immutable value: its time window, status, target, current and
 * settle prices, the pooled up and down totals, and the odds.
 */
package org.callavia.phoneos.exchange.ui.prediction

/**
 * Every field has a default, so an empty round can be built; settlePrice alone is nullable and
 * starts null, while the odds start even at 50 each.
 */
data class PredictionRoundData(
    val roundId: String = "",
    val symbol: String = "",
    val label: String = "",
    val startTime: Long = 0,
    val endTime: Long = 0,
    val intervalMinutes: Int = 15,
    val status: String = "open",
    val targetPrice: Double = 0.0,
    val currentPrice: Double = 0.0,
    val settlePrice: Double? = null,
    val totalUp: Double = 0.0,
    val totalDown: Double = 0.0,
    val totalVolume: Double = 0.0,
    val upOdds: Int = 50,
    val downOdds: Int = 50,
    val unit: String = "SHKD"
)
