package org.callavia.phoneos.exchange.model

import com.google.gson.annotations.SerializedName

/**
 * 提币记录
 */
data class ShkdExtractRecord(
    @SerializedName("outOrderNo") val outOrderNo: String = "",
    @SerializedName("exchangeOrderId") val exchangeOrderId: String? = null,
    @SerializedName("progoldUid") val progoldUid: String? = null,
    val coin: String = "SHKD",
    @SerializedName("score") val score: String = "0",
    val status: String = "",
    @SerializedName("statusLabel") val statusLabel: String? = null,
    val failCode: String? = null,
    val rejectReason: String? = null,
    @SerializedName("createTime") val createTime: String = "",
)
