/*
 * Product quantity, pricing and earnings data read from JSON. Multiword fields accept snake_case
 * or camelCase keys, and totalCost is stored as sent rather than computed from quantity and
 * unitPrice.
 */
package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

/**
 * Absent keys keep these defaults: quantity 1, amounts 0.0, totalDays 0 and productId empty.
 */
data class WindIntent(
    @SerializedName(value = "product_id", alternate = ["productId"])
    val productId: String = "",
    @SerializedName(value = "product_name", alternate = ["productName"])
    val productName: String? = null,
    val quantity: Int = 1,
    @SerializedName(value = "unit_price", alternate = ["unitPrice"])
    val unitPrice: Double = 0.0,
    @SerializedName(value = "total_cost", alternate = ["totalCost"])
    val totalCost: Double = 0.0,
    @SerializedName(value = "daily_earnings", alternate = ["dailyEarnings"])
    val dailyEarnings: Double = 0.0,
    @SerializedName(value = "total_days", alternate = ["totalDays"])
    val totalDays: Int = 0,
)
