package org.callavia.phoneos.exchange.model

import com.google.gson.annotations.SerializedName

/**
 * 资产密码重置请求：nonce + signature + 新密码。
 */
data class ProbePhoneAssetPwdResetRequest(
    @SerializedName("nonce")
    val nonce: String,
    @SerializedName("signature")
    val signature: String,
    @SerializedName("newPwd")
    val newPwd: String
)
