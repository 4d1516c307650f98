package org.callavia.phoneos.exchange.model

import com.google.gson.annotations.SerializedName

/**
 * 交易流水记录
 */
data class TransactionRecord(
    val id: Long = 0L,
    val coinName: String = "",
    val type: String = "",
    val amount: Double = 0.0,
    @SerializedName(value = "status", alternate = ["tradeStatus"]) val status: Int = 0,
    @SerializedName(value = "address", alternate = ["toAddress"]) val address: String? = null,
    @SerializedName(value = "txHash", alternate = ["hash"]) val txHash: String? = null,
    val createTime: Long = 0L,
    val fee: Double = 0.0
)
