/*
 * Describes one open futures order: identity, side and effect, price, quantities and status.
 */
package org.callavia.phoneos.exchange.model

/**
 * Status and type are plain strings; leverage defaults to 1, unlike the zero and empty defaults
 * elsewhere.
 */
data class FuturesOpenOrder(
    val orderId: String = "",
    val symbol: String = "",
    val type: String = "",
    val positionSide: String = "",
    val positionEffect: String = "",
    val price: Double = 0.0,
    val quantity: Double = 0.0,
    val filledQuantity: Double = 0.0,
    val status: String = "",
    val leverage: Int = 1,
    val createTime: Long = 0L
)
