package org.callavia.phoneos.exchange.model

/**
 * 充值请求
 */
data class EarnDepositRequest(
    val coinName: String,
    val amount: Double
)
