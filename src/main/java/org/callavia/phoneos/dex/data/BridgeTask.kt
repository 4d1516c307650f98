package org.callavia.phoneos.dex.data

/** A single cross-chain bridge task. */
data class BridgeTask(
    val id: String,
    val srcChain: String,
    val dstChain: String,
    val amount: String,
    val status: String,
    val etaSeconds: Int,
    val provider: String,
    val txHash: String,
)
