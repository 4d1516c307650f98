/*
 * Position on one match outcome holding stake, average entry price, current price and value; unset
 * fields default to zero, empty text or open.
 */
package org.callavia.phoneos.exchange.model

data class WorldCup1x2Position(
    val id: Long = 0,
    val matchId: Long = 0,
    val outcomeCode: String = "",
    val label: String = "",
    val stake: Double = 0.0,
    val avgImpliedPrice: Double = 0.0,
    val currentPrice: Double = 0.0,
    val currentValue: Double = 0.0,
    val unrealizedPnl: Double = 0.0,
    val status: String = "open",
    val pnl: Double? = null,
)
