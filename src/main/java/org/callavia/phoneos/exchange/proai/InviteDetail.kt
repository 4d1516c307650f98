package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

/**
 * Invite record detail
 */
data class InviteDetail(
    @SerializedName(value = "user_id", alternate = ["userId"]) val userId: Long = 0,
    @SerializedName(value = "nick_name", alternate = ["nickName"]) val nickName: String? = null,
    val status: String = "",
    val kyc: Boolean = false,
    @SerializedName(value = "used_proai", alternate = ["usedProai"]) val usedProai: Boolean = false,
    val time: String = ""
)
