package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

/**
 * Invite response data
 */
data class InviteInfo(
    @SerializedName(value = "invite_code", alternate = ["inviteCode", "code", "referral_code"]) val inviteCode: String = "",
    @SerializedName(value = "invite_url", alternate = ["inviteUrl", "url", "referral_url"]) val inviteUrl: String = "",
    @SerializedName(value = "invite_qr_url", alternate = ["inviteQrUrl", "qr_url", "qrUrl", "poster_url", "posterUrl"]) val inviteQrUrl: String = "",
    @SerializedName(value = "total_invites", alternate = ["totalInvites", "count", "invite_count"]) val totalInvites: Int = 0,
    @SerializedName(value = "share_text", alternate = ["shareText", "text", "message"]) val shareText: String = ""
)
