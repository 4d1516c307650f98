package org.callavia.phoneos.exchange.quant.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 量化交易模拟 — 性能统计与净值曲线。
 */
data class QuantPerfBean(
    @SerializedName("strategyId") val strategyId: String? = null,
    @SerializedName("strategyType") val strategyType: String? = null,
    @SerializedName("period") val period: String? = null,
    @SerializedName("investment") val investment: Double = 0.0,
    @SerializedName("totalTrades") val totalTrades: Int = 0,
    @SerializedName("wins") val wins: Int = 0,
    @SerializedName("losses") val losses: Int = 0,
    @SerializedName("winRate") val winRate: Double = 0.0,
    @SerializedName("totalPnl") val totalPnl: Double = 0.0,
    @SerializedName("totalFees") val totalFees: Double = 0.0,
    @SerializedName("totalPnlRate") val totalPnlRate: Double = 0.0,
    @SerializedName("annualizedYield") val annualizedYield: Double? = null,
    @SerializedName("avgPnlPerTrade") val avgPnlPerTrade: Double = 0.0,
    @SerializedName("bestTrade") val bestTrade: Double = 0.0,
    @SerializedName("worstTrade") val worstTrade: Double = 0.0,
    @SerializedName("maxDrawdown") val maxDrawdown: Double = 0.0,
    @SerializedName("curve") val curve: List<QuantCurvePoint>? = null,
    @SerializedName("recentTrades") val recentTrades: List<QuantTradeBean>? = null,
) : Serializable
