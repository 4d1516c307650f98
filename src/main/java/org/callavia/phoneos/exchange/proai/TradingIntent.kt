package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

/**
 * 交易意图：操作/标的/数量/价格/手续费。
 */
data class TradingIntent(
    val action: String = "buy",
    val symbol: String = "",
    val quantity: Double = 0.0,
    @SerializedName(value = "price_type", alternate = ["priceType"]) val priceType: String = "market",
    @SerializedName(value = "estimated_price", alternate = ["estimatedPrice"]) val estimatedPrice: Double? = null,
    @SerializedName(value = "limit_price", alternate = ["limitPrice"]) val limitPrice: Double? = null,
    @SerializedName(value = "estimated_fee", alternate = ["estimatedFee"]) val estimatedFee: Double? = null,
    @SerializedName(value = "price_label", alternate = ["priceLabel"]) val priceLabel: String? = null
)
