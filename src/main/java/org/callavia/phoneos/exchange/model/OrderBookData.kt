/*
 * Holds one symbol's buy and sell levels, timestamped at creation by default.
 */
package org.callavia.phoneos.exchange.model

data class OrderBookData(
    val symbol: String = "",
    val buy: List<OrderBookLevel> = emptyList(),
    val sell: List<OrderBookLevel> = emptyList(),
    val timestamp: Long = System.currentTimeMillis()
)
