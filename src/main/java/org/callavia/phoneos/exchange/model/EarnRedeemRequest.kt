package org.callavia.phoneos.exchange.model

/**
 * 赎回请求
 */
data class EarnRedeemRequest(
    val coinName: String,
    val amount: Double
)
