package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

/** 积分余额 + 最近事件。 */
data class AirdropBalanceData(
    @SerializedName(value = "available", alternate = ["balance"]) val balance: Double = 0.0,
    @SerializedName(value = "total_earned", alternate = ["totalEarned"]) val totalEarned: Double = 0.0,
    @SerializedName(value = "real_received", alternate = ["realReceived"]) val realReceived: Double = 0.0,
    val pending: Double = 0.0,
    val recent: List<AirdropEvent> = emptyList()
)
