/*
 * Holds invitation statistics read by Gson: a total, counts split by KYC and proai status, display
 * text, total reward earned and per-invite details.
 */
package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

/**
 * Gson writes the snake_case keys but also accepts the camelCase alternates when reading.
 */
data class InviteStatsData(
    @SerializedName(alternate = ["totalInvited"], value = "total_invited") val totalInvited: Int = 0,
    @SerializedName(alternate = ["kycAndProai"], value = "kyc_and_proai") val kycAndProai: Int = 0,
    @SerializedName(alternate = ["kycOnly"], value = "kyc_only") val kycOnly: Int = 0,
    @SerializedName(alternate = ["noKyc"], value = "no_kyc") val noKyc: Int = 0,
    val display: String = "",
    @SerializedName(alternate = ["totalRewardEarned"], value = "total_reward_earned") val totalRewardEarned: Double = 0.0,
    val detail: List<InviteDetail> = emptyList()
)
