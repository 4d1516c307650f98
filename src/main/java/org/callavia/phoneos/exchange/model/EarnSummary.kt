package org.callavia.phoneos.exchange.model

/**
 * 理财汇总信息
 */
data class EarnSummary(
    val totalAsset: Double = 0.0,
    val todayEarnings: Double = 0.0,
    val totalEarnings: Double = 0.0,
    val products: List<EarnProduct> = emptyList()
)
