/*
 * Gson model for one executed trade, where amount and cashFlow also accept the JSON keys volume
 * and pnl. It is Serializable, so it can be passed through Java serialization.
 */
package org.callavia.phoneos.exchange.quant.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * For isBuy, side "BUY" or "1" gives true, and side "sell" gives false even when direction is 1. A
 * null side with direction 1 gives true.
 */
data class QuantTradeBean(
    @SerializedName("tradeId") val tradeId: String? = null,
    @SerializedName("side") val side: String? = null,
    @SerializedName("direction") val direction: Int = 0,
    @SerializedName("price") val price: Double = 0.0,
    @SerializedName(value = "amount", alternate = ["volume"]) val amount: Double = 0.0,
    @SerializedName(value = "cashFlow", alternate = ["pnl"]) val cashFlow: Double = 0.0,
    @SerializedName("tradedAt") val tradedAt: Long = 0L
) : Serializable {
    // side 存在时以 side 为准，否则回退到 direction
    val isBuy: Boolean get() = if (side != null) side.equals("buy", ignoreCase = true) || side == "1" else direction == 1
}
