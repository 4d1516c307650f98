/*
 * Immutable grid strategy record; every field has a default, so a no-argument call gives zeros,
 * empty strings and mode "smart".
 */
package org.callavia.phoneos.exchange.model

data class GridStrategy(
    val id: Long = 0,
    val symbol: String = "", val status: String = "",
    val gridLevels: Int = 0, val upperPrice: Double = 0.0, val lowerPrice: Double = 0.0,
    val baseAmount: Double = 0.0, val mode: String = "smart",
    val totalProfit: Double = 0.0, val totalTrades: Int = 0,
    val successRate: Double = 0.0, val unrealizedProfit: Double = 0.0,
    val createTime: Long = 0
)
