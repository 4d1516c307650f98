package org.callavia.phoneos.exchange.model

/**
 * 理财产品信息
 */
data class EarnProduct(
    val coinName: String = "",
    val displayName: String? = null,  // 显示名称
    val apy: Double = 0.0,
    val totalBalance: Double = 0.0,
    val principalAmount: Double = 0.0,
    val accruedInterest: Double = 0.0,
    val todayEarnings: Double = 0.0,
    val spotAvailable: Double = 0.0,
    val minDeposit: Double = 0.0,
    val minRedeem: Double = 0.0,
    val lastUpdateTime: Long = 0
)
