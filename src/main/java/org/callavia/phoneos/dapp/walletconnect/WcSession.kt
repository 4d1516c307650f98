package org.callavia.phoneos.dapp.walletconnect

/**
 * DApp ↔ Wallet pairing metadata.
 */
data class WcSession(
    val topic: String,
    val name: String,
    val url: String,
    val iconUrl: String?
)
