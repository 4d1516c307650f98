/*
 * Immutable record of one bet on a symbol's round, its direction given by isUp; every field has a
 * default, with status "active" and settlePrice null.
 */
package org.callavia.phoneos.exchange.ui.prediction

data class PredictionBet(
    val betId: String = "",
    val roundId: String = "",
    val symbol: String = "",
    val isUp: Boolean = true,
    val amount: Double = 0.0,
    val payout: Double = 0.0,
    val status: String = "active",
    val roundStatus: String = "",
    val settlePrice: Double? = null,
    val startTime: Long = 0L,
    val endTime: Long = 0L,
    val createTime: Long = 0L
)
