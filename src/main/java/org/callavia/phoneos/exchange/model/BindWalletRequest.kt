/*
 * Deprecated in favour of BindBySignRequest; carries wallet address, account, verify code,
 * timestamp, signature and device details for binding a wallet.
 */
package org.callavia.phoneos.exchange.model

@Deprecated(
    "HMAC 固定 secret 已移除，改用 bindProbePhoneBySign / BindBySignRequest (probephone-auth-v2 #2)",
)
data class BindWalletRequest(
    val walletAddress: String,
    val account: String,
    val accountType: String,
    val countryCode: String? = null,
    val verifyCode: String,
    val timestamp: Long,
    val signature: String,
    val deviceInfo: DeviceInfo
)
