package org.callavia.phoneos.exchange.ui.components

/**
 * One up/down round of the prediction card. upPrice and downPrice are the prices of one UP or
 * DOWN share, in unit; totalVolume is the amount staked so far.
 */
data class PredictionRound(
    val symbol: String,
    val displayName: String,
    val intervalMinutes: Int,
    val startTime: Long,
    val endTime: Long,
    val targetPrice: Double,
    val currentPrice: Double,
    val upPrice: Double,
    val downPrice: Double,
    val totalVolume: Double = 0.0,
    val unit: String,
)
