/*
 * Carries one symbol's market snapshot, with price, 24-hour change, high, low and volume kept as
 * strings as received.
 */
package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

/**
 * Each snake_case key also accepts its camelCase alternate when read, and volume24h stays null
 * when absent.
 */
data class MarketCardData(
    val symbol: String = "",
    val price: String = "",
    @SerializedName(alternate = ["change24h"], value = "change_24h") val change24h: String = "",
    @SerializedName(alternate = ["changePercent"], value = "change_percent") val changePercent: String = "",
    @SerializedName(alternate = ["high24h"], value = "high_24h") val high24h: String = "",
    @SerializedName(alternate = ["low24h"], value = "low_24h") val low24h: String = "",
    @SerializedName(alternate = ["volume24h"], value = "volume_24h") val volume24h: String? = null
)
