package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

/** 卡片状态更新请求 */
data class UpdateCardStatusReq(
    @SerializedName(value = "card_id", alternate = ["cardId"])
    val cardId: String,
    val status: String,
    @SerializedName(value = "confirmed_at", alternate = ["confirmedAt"])
    val confirmedAt: Long? = null,
)
