package org.callavia.phoneos.wallet

import javax.inject.Inject
import javax.inject.Singleton
import org.bitcoinj.core.Address
import org.bitcoinj.core.Base58
import org.bitcoinj.params.MainNetParams
import org.web3j.crypto.Keys

/**
 * 发送页的手续费档位与收款地址校验。
 *
 * 档位取自本类按链保存的参考值 (慢速 / 标准 / 快速), 不访问网络。
 * 链 slug 同 ui/screen/components/ChainId。
 */
@Singleton
class FeeService @Inject constructor() {

    private data class ChainFees(val eta: IntArray, val usd: DoubleArray)

    companion object {
        private val EVM_SLUGS = setOf("probe", "rydberg", "eth", "bsc", "polygon", "arbitrum", "optimism")

        // Order of each array: SLOW, STANDARD, FAST.
        private val FEES = mapOf(
            "probe" to ChainFees(intArrayOf(30, 15, 5), doubleArrayOf(0.001, 0.002, 0.004)),
            "rydberg" to ChainFees(intArrayOf(30, 15, 5), doubleArrayOf(0.0, 0.0, 0.0)),
            "eth" to ChainFees(intArrayOf(180, 60, 20), doubleArrayOf(0.8, 1.6, 3.2)),
            "bsc" to ChainFees(intArrayOf(30, 15, 6), doubleArrayOf(0.03, 0.06, 0.12)),
            "polygon" to ChainFees(intArrayOf(60, 25, 10), doubleArrayOf(0.005, 0.01, 0.02)),
            "solana" to ChainFees(intArrayOf(20, 10, 3), doubleArrayOf(0.0002, 0.0005, 0.001)),
            "arbitrum" to ChainFees(intArrayOf(30, 10, 3), doubleArrayOf(0.02, 0.04, 0.08)),
            "optimism" to ChainFees(intArrayOf(30, 10, 3), doubleArrayOf(0.02, 0.04, 0.08)),
            "tron" to ChainFees(intArrayOf(60, 30, 15), doubleArrayOf(0.3, 0.6, 1.2)),
            "bitcoin" to ChainFees(intArrayOf(3600, 1800, 600), doubleArrayOf(0.8, 1.5, 3.0)),
        )
    }

    /** Unknown slugs get the probe values, as ChainId.fromSlug falls back to PROBE. */
    suspend fun estimate(chainSlug: String): FeeQuote {
        val fees = FEES[chainSlug.lowercase()] ?: FEES.getValue("probe")
        val tiers = FeeTier.Tier.entries.mapIndexed { i, tier -> FeeTier(tier, fees.eta[i], fees.usd[i]) }
        return FeeQuote(chain = chainSlug, tiers = tiers, recommended = FeeTier.Tier.STANDARD)
    }

    suspend fun validateAddress(address: String, chainSlug: String): AddressValidation {
        val addr = address.trim()
        val slug = chainSlug.lowercase()
        return when {
            slug in EVM_SLUGS -> validateEvm(addr, slug)
            slug == "tron" -> {
                val payload = runCatching { Base58.decodeChecked(addr) }.getOrNull()
                if (payload != null && payload.size == 21 && payload[0] == 0x41.toByte())
                    AddressValidation(true, slug)
                else AddressValidation(false, slug, reason = "invalid Tron address")
            }
            slug == "bitcoin" ->
                // Base58Check with version 0x00 (P2PKH) or 0x05 (P2SH), or bech32 "bc1".
                if (runCatching { Address.fromString(MainNetParams.get(), addr) }.isSuccess)
                    AddressValidation(true, slug)
                else AddressValidation(false, slug, reason = "invalid Bitcoin address")
            slug == "solana" ->
                if (runCatching { Base58.decode(addr) }.getOrNull()?.size == 32) AddressValidation(true, slug)
                else AddressValidation(false, slug, reason = "invalid Solana address")
            else -> AddressValidation(false, slug, reason = "unsupported chain")
        }
    }

    private fun validateEvm(addr: String, slug: String): AddressValidation {
        if (!Regex("^0x[0-9a-fA-F]{40}$").matches(addr)) {
            return AddressValidation(false, slug, reason = "invalid EVM address")
        }
        val checksum = Keys.toChecksumAddress(addr)
        val body = addr.substring(2)
        // All-lower or all-upper carries no checksum; mixed case must match EIP-55.
        val mixed = body != body.lowercase() && body != body.uppercase()
        if (mixed && addr != checksum) {
            return AddressValidation(false, slug, checksum = checksum, reason = "EIP-55 checksum mismatch")
        }
        return AddressValidation(true, slug, checksum = checksum)
    }
}
