package org.callavia.phoneos.exchange.model

import com.google.gson.annotations.SerializedName
import kotlin.text.isNullOrBlank

/**
 * User profile info
 */
data class UserInfo(
    @SerializedName(value = "id", alternate = ["userId", "user_id"])
    val userId: Long = 0,
    val email: String? = null,
    val mobile: String? = null,
    val countryCode: String? = null,
    val realName: String? = null,
    val nickname: String? = null,
    val isVerify: String? = null,
    val phoneVerified: Boolean = false,
    val emailVerified: Boolean = false,
    val googleAuth: Boolean = false,
    @SerializedName(value = "assetPassword", alternate = ["asset_password", "fundPassword", "fund_password"])
    val assetPassword: String? = null,
    @SerializedName(value = "inviteCode", alternate = ["invite_code"])
    val inviteCode: String? = null,
    @SerializedName(value = "inviteCodeUrl", alternate = ["invite_code_url"])
    val inviteCodeUrl: String? = null,
) {
    /** Fund password is set when assetPassword is non-blank */
    val fundPasswordSet: Boolean get() = !assetPassword.isNullOrBlank()

    /** KYC is verified when isVerify == "2" */
    val isKycVerified: Boolean get() = isVerify == "2"

    /** Display name: first of nickname, realName, email, mobile, else "User" */
    val displayName: String get() = nickname ?: realName ?: email ?: mobile ?: "User"
}
