package org.callavia.phoneos.exchange.ui.components

/**
 * One point of a price line: the time in epoch milliseconds and the price at that time.
 */
data class PricePoint(
    val timestamp: Long,
    val price: Double,
)
