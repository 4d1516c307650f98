/*
 * Carries a price warning for an order: old and new price, the percent change and its direction,
 * the order's symbol, side and quantity, and a new confirmation id.
 */
package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin makes a no-argument constructor and absent JSON keys
 * keep these values, such as side "buy"; snake_case or camelCase keys are read.
 */
data class PriceWarningData(
    @SerializedName(value = "original_price", alternate = ["originalPrice"]) val originalPrice: Double = 0.0,
    @SerializedName(value = "current_price", alternate = ["currentPrice"]) val currentPrice: Double = 0.0,
    @SerializedName(value = "change_pct", alternate = ["changePct"]) val changePct: Double = 0.0,
    @SerializedName(value = "change_direction", alternate = ["changeDirection"]) val changeDirection: String = "up",
    val symbol: String = "",
    val side: String = "buy",
    val quantity: Double = 0.0,
    @SerializedName(value = "new_confirmation_id", alternate = ["newConfirmationId"]) val newConfirmationId: String = "",
)
