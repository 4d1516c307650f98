package org.callavia.phoneos.exchange.quant.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 量化全局总览数据
 */
data class QuantOverviewBean(
    @SerializedName("totalValue") val totalValue: Double = 0.0,
    @SerializedName("todayPnl") val todayPnl: Double = 0.0,
    @SerializedName("totalPnl") val totalPnl: Double = 0.0,
    @SerializedName("totalPnlRate") val totalPnlRate: Double = 0.0,
    @SerializedName("annualizedYield") val annualizedYield: Double? = null,
    @SerializedName("winRate") val winRate: Double = 0.0,
    @SerializedName("totalTrades") val totalTrades: Int = 0,
    @SerializedName("activeCount") val activeCount: Int = 0
) : Serializable
