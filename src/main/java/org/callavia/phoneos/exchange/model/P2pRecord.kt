package org.callavia.phoneos.exchange.model

/** P2P 交易记录 */
data class P2pRecord(
    val id: Long = 0,
    val userId: Long = 0,
    val toUserId: Long = 0,
    val coinName: String = "",
    val chainType: Int = 0,
    val amount: String = "0",
    val fee: Double = 0.0,
    val realAmount: Double = 0.0,
    val tcoFee: Double? = null,
    val tradeStatus: Int = 0,
    val remark: String? = null,
    val createTime: Long = 0,
    val updateTime: Long = 0
)
