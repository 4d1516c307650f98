/*
 * Holds one price alert as Gson reads it from JSON; the key target_price or targetPrice fills
 * targetPrice.
 */
package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

data class PriceAlertData(
    val id: Long = 0L,
    val symbol: String = "",
    @SerializedName(value = "target_price", alternate = ["targetPrice"]) val targetPrice: Double = 0.0,
    val direction: String = "",
    val active: Boolean = true,
    val triggered: Boolean = false,
)
