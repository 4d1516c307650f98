/*
 * Holds one futures order's fields; only symbol, type, quantity and positionSide must be given,
 * and every other field takes a default.
 */
package org.callavia.phoneos.exchange.model

data class FuturesOrderRequest(
    val symbol: String,
    val type: String,
    val price: Double? = null,
    val quantity: Double,
    val positionEffect: String = "OPEN",
    val positionSide: String,
    val timeInForce: String = "GTC",
    val leverage: Int = 20,
    val marginMode: String = "ISOLATED",
    val takeProfit: Double? = null,
    val stopLoss: Double? = null,
    val fxRateAccepted: Double? = null
)
