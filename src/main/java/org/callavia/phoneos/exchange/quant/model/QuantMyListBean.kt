/*
 * Deserialized list response: nullable strategy items, a Long total and an optional Summary, all
 * Serializable so the whole response can be passed as one object.
 */
package org.callavia.phoneos.exchange.quant.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 我的策略列表响应
 */
data class QuantMyListBean(
    @SerializedName("items") val items: List<QuantBotBean>? = null,
    @SerializedName("total") val total: Long = 0,
    @SerializedName("summary") val summary: Summary? = null
) : Serializable {
    /**
     * Summary keys are camelCase in the JSON; when the server sends no counts or amounts they stay
     * zero.
     */
    data class Summary(
        @SerializedName("activeCount") val activeCount: Int = 0,
        @SerializedName("totalInvestment") val totalInvestment: Double = 0.0,
        @SerializedName("totalPnl") val totalPnl: Double = 0.0
    ) : Serializable
}
