/*
 * Holds one order book price level with a volume and an optional total.
 */
package org.callavia.phoneos.exchange.model

data class OrderBookLevel(
    val price: Double,
    val volume: Double,
    val total: Double = 0.0
)
