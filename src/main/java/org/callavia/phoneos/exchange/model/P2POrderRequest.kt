package org.callavia.phoneos.exchange.model

/** P2P 创建订单请求 */
data class P2POrderRequest(
    val offerId: String,
    val amount: Double,
    val payType: Int
)
