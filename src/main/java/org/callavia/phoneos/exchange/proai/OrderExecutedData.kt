/*
 * Describes an executed order read from JSON, where the order id and execution time accept
 * snake_case or camelCase keys.
 */
package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

/**
 * Side defaults to buy when its key is missing, and fee and execution time may be null.
 */
data class OrderExecutedData(
    @SerializedName(alternate = ["orderId"], value = "order_id") val orderId: String = "",
    val symbol: String = "",
    val side: String = "buy",
    val quantity: Double = 0.0,
    val price: Double = 0.0,
    val fee: Double? = null,
    @SerializedName(alternate = ["executedAt"], value = "executed_at") val executedAt: String? = null
)
