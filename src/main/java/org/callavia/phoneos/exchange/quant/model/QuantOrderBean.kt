/*
 * Holds one pending strategy order and works out whether it is a buy.
 */
package org.callavia.phoneos.exchange.quant.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 策略挂单信息
 */
data class QuantOrderBean(
    @SerializedName("orderId") val orderId: String? = null,
    @SerializedName("side") val side: String? = null,
    @SerializedName("direction") val direction: Int = 0, // 1=buy
    @SerializedName("price") val price: Double = 0.0,
    @SerializedName("amount") val amount: Double = 0.0,
    @SerializedName("status") val status: Int = 0,
    @SerializedName("createdAt") val createdAt: Long = 0L
) : Serializable {
    /**
     * A non-null side decides alone: "BUY" or "1" give true, "sell" gives false even when
     * direction is 1; only a null side falls back to direction.
     */
    val isBuy: Boolean get() = when {
        side != null -> side.equals("buy", true) || side == "1"
        else -> direction == 1
    }
}
