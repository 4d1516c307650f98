/*
 * Groups portfolio assets with optional USD and CNY totals, read from snake_case or camelCase
 * keys.
 */
package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

/**
 * A missing asset list becomes an empty list.
 */
data class PortfolioCardData(
    val assets: List<PortfolioAsset> = emptyList(),
    @SerializedName(alternate = ["totalValueUsd"], value = "total_value_usd") val totalValueUsd: String? = null,
    @SerializedName(alternate = ["totalValueCny"], value = "total_value_cny") val totalValueCny: String? = null
)
