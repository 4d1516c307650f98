package org.callavia.phoneos.exchange.quant.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 推荐(recommend)数据。
 *
 * JSON 形状:
 * {
 *   "symbol": "...",
 *   "current_price": 0.0,
 *   "note": "...",
 *   "strategies": [ { ...QuantPresetBean }, ... ]
 * }
 */
data class QuantRecommendBean(
    @SerializedName("symbol")
    val symbol: String? = null,

    @SerializedName("current_price")
    val currentPrice: Double = 0.0,

    @SerializedName("note")
    val note: String? = null,

    @SerializedName("strategies")
    val strategies: List<QuantPresetBean>? = null
) : Serializable
