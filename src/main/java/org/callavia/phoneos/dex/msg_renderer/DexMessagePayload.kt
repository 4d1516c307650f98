package org.callavia.phoneos.dex.msg_renderer

/**
 * DEX-specific message payloads, each tagged with its message content type.
 */
sealed interface DexMessagePayload {
    /**
     * Each implementation sets this through a defaulted constructor parameter (0xDB order, 0xDC
     * vault, 0xDD position, 0xDE bridge, 0xDF revenue), so a caller may pass another value.
     * Because the parameter sits in a data class constructor, it takes part in equals, hashCode
     * and copy, and two payloads differing only in contentType compare unequal.
     */
    val contentType: Int

    /** Perpetual position summary. (content type 0xDD) */
    data class PerpPosition(
        val asset: String,
        val side: String,
        val size: Double,
        val entry: Double,
        val mark: Double,
        val liquidation: Double,
        val pnl: Double,
        val leverage: Int,
        val funding24h: Double,
        val mode: String,
        override val contentType: Int = 0xDD,
    ) : DexMessagePayload

    /** Vault follow-up card. (content type 0xDC) */
    data class VaultFollowup(
        val vaultId: String,
        val vaultName: String,
        val humanId: String,
        val humanName: String,
        val apy30d: Double,
        val aum: Long,
        val followers: Int,
        val lockUntilMs: Long,
        val subscribed: Boolean,
        override val contentType: Int = 0xDC,
    ) : DexMessagePayload

    /** DEX order receipt with builder fee. (content type 0xDB) */
    data class DexOrder(
        val cloid: String,
        val asset: String,
        val side: String,
        val leverage: Int,
        val price: Double,
        val size: Double,
        val status: String,
        val builderFee: Double,
        override val contentType: Int = 0xDB,
    ) : DexMessagePayload

    /** Cross-chain bridge status. (content type 0xDE) */
    data class BridgeStatus(
        val id: String,
        val srcChain: String,
        val dstChain: String,
        val amount: String,
        val status: String,
        val etaSeconds: Int,
        val provider: String,
        val txHash: String,
        override val contentType: Int = 0xDE,
    ) : DexMessagePayload

    /** Builder-code revenue roll-up. (content type 0xDF) */
    data class BuilderRevenue(
        val devHandle: String,
        val humanId: String,
        val periodLabel: String,
        val builderFee: Double,
        val fills: Int,
        val topUser: String,
        val address: String,
        override val contentType: Int = 0xDF,
    ) : DexMessagePayload
}
