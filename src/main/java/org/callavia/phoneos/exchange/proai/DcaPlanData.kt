package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

/** DCA plan data. */
data class DcaPlanData(
    val id: Long = 0,
    val symbol: String = "",
    val amount: Double = 0.0,
    val frequency: String = "",
    val active: Boolean = true,
    @SerializedName(value = "next_run_at", alternate = ["nextRunAt"]) val nextRunAt: String = "",
    @SerializedName(value = "total_invested", alternate = ["totalInvested"]) val totalInvested: Double = 0.0,
    @SerializedName(value = "total_trades", alternate = ["totalTrades"]) val totalTrades: Int = 0
)
