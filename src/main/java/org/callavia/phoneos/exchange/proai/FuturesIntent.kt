package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

/**
 * FuturesIntent — ProAI futures trading payload.
 *
 * Defaults to opening a long market order with leverage 20.
 */
data class FuturesIntent(
    val action: String = "open",
    val symbol: String = "",
    val side: String = "long",
    val quantity: Double = 0.0,
    val leverage: Int = 20,
    @SerializedName(value = "price_type", alternate = ["priceType"]) val priceType: String = "market",
    @SerializedName(value = "estimated_price", alternate = ["estimatedPrice"]) val estimatedPrice: Double? = null,
    @SerializedName(value = "limit_price", alternate = ["limitPrice"]) val limitPrice: Double? = null
)
