/*
 * Immutable trading pair snapshot; all five fields default to empty or zero.
 */
package org.callavia.phoneos.exchange.model

data class GridTradingPair(
    val symbol: String = "", val base: String = "",
    val quote: String = "", val lastPrice: Double = 0.0,
    val priceChange24h: Double = 0.0
)
