/*
 * Login payload pairing a wallet address and timestamp with a signature; deviceInfo may be omitted
 * and defaults to null.
 */
package org.callavia.phoneos.exchange.model

data class ProbePhoneLoginRequest(
    val walletAddress: String,
    val timestamp: Long,
    val signature: String,
    val deviceId: String,
    val appVersion: String,
    val deviceInfo: DeviceInfo? = null
)
