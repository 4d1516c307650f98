package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.ui.screen.components.ChainId

// ── SendScreen ────────────────────────────────────────────────────────────────

data class SendAsset(
    val symbol: String,
    val chain: ChainId,
    val balance: String,
    val usdPerUnit: Double = 0.135,
    val chainKey: String = "",
    // Token contract address, null if none
    val contractAddress: String? = null,
    val decimals: Int = 18,
    val isNative: Boolean = true,
)
