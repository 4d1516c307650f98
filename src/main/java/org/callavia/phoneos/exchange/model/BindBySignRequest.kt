package org.callavia.phoneos.exchange.model

/**
 * 新版绑定请求（替代已弃用的 [BindWalletRequest]），共 7 个字段。
 */
data class BindBySignRequest(
    val walletAddress: String,
    val nonce: String,
    val signature: String,
    val account: String,
    val accountType: String,
    val countryCode: String? = null,
    val verifyCode: String,
)
