/*
 * Builds explorer chain configs by joining core chain data (short name, native currency symbol and
 * decimals) with a local table of chain type and API base URL. Each named property is resolved
 * when the object is first initialized. ALL holds the core chains that have table entries, plus a
 * hand-built TON config. detectChain guesses a chain from an address format, and getRequest builds
 * a JSON GET request for an explorer URL.
 */
package org.callavia.phoneos.explorer

import okhttp3.Request
import org.callavia.phoneos.core.ChainConfig as CoreChainConfig

/**
 * 链名与原生币从 core ChainConfig 派生, 浏览器地址在 META 中登记.
 */
object ChainProvider {
    /** 浏览器型链的静态元数据; 链名 / 原生币符号从 core 取, 不在这里重复 */
    private data class ExplorerMeta(val type: ChainType, val apiBaseUrl: String)

    /**
     * Keys must match core chain keys. A core chain without an entry here is left out of ALL, and
     * a key passed to byKey without an entry fails initialization.
     */
    private val META: Map<String, ExplorerMeta> = mapOf(
        "rydberg" to ExplorerMeta(ChainType.RYDBERG, "https://chain-explorer.example/apis"),
        "mainnet" to ExplorerMeta(ChainType.MAINNET, "https://chain-explorer.example/apis"),
        "ethereum" to ExplorerMeta(ChainType.ETHEREUM, "https://eth.blockscout.com"),
        "bsc" to ExplorerMeta(ChainType.BSC, "https://bsc.blockscout.com"),
        "polygon" to ExplorerMeta(ChainType.POLYGON, "https://polygon.blockscout.com"),
        "base" to ExplorerMeta(ChainType.BASE, "https://base.blockscout.com"),
        "arbitrum" to ExplorerMeta(ChainType.ARBITRUM, "https://arbitrum.blockscout.com"),
        "optimism" to ExplorerMeta(ChainType.OPTIMISM, "https://explorer.optimism.io"),
        "tron" to ExplorerMeta(ChainType.TRON, "https://apilist.tronscanapi.com"),
        "bitcoin" to ExplorerMeta(ChainType.BITCOIN, "https://mempool.space"),
        "solana" to ExplorerMeta(ChainType.SOLANA, "https://api.mainnet-beta.solana.com"),
    )

    /**
     * Returns null when the core key has no META entry.
     */
    private fun fromCore(c: CoreChainConfig.Chain): ChainConfig? = META[c.key]?.let {
        ChainConfig(
            type = it.type,
            name = c.shortName,
            symbol = c.nativeCurrency.symbol,
            apiBaseUrl = it.apiBaseUrl,
            decimals = c.nativeCurrency.decimals,
        )
    }

    /**
     * Throws IllegalStateException if core lacks the key, or NullPointerException from !! if META
     * lacks it, either way during object initialization.
     */
    private fun byKey(key: String): ChainConfig {
        val chain = checkNotNull(CoreChainConfig.findByKey(key)) { "core 无此链: $key" }
        return fromCore(chain)!!
    }

    /** 从 core 派生, 经 findByKey 按 key 取 */
    val RYDBERG: ChainConfig = byKey("rydberg")
    val MAINNET: ChainConfig = byKey("mainnet")
    val ETHEREUM: ChainConfig = byKey("ethereum")
    val BSC: ChainConfig = byKey("bsc")
    val POLYGON: ChainConfig = byKey("polygon")
    val BASE: ChainConfig = byKey("base")
    val ARBITRUM: ChainConfig = byKey("arbitrum")
    val OPTIMISM: ChainConfig = byKey("optimism")
    val BITCOIN: ChainConfig = byKey("bitcoin")
    val SOLANA: ChainConfig = byKey("solana")
    val TRON: ChainConfig = byKey("tron")
    /**
     * Not derived from core: symbol and decimals (9) are set here.
     */
    val TON: ChainConfig = ChainConfig(
        type = ChainType.TON, name = "TON", symbol = "TON",
        apiBaseUrl = "https://tonapi.io", decimals = 9,
    )

    /** 全部支持的链 — core ALL_CHAINS 中登记了浏览器元数据的链, 再加 TON */
    val ALL: List<ChainConfig> = CoreChainConfig.ALL_CHAINS
        .mapNotNull(::fromCore) + TON

    /**
     * Checks run top to bottom and the first match wins, so order matters. Any "0x" address
     * returns ETHEREUM, never BSC or another EVM chain. Input that matches nothing falls back to
     * RYDBERG.
     */
    fun detectChain(address: String): ChainConfig = when {
        address.startsWith("pro1", ignoreCase = true) -> RYDBERG
        // Must precede the Solana pattern, because Bitcoin addresses starting with 1 can also
        // match that base58 range.
        Regex("^(1|3|bc1)[a-zA-HJ-NP-Z0-9]{25,62}\$").matches(address) -> BITCOIN
        Regex("^T[A-HJ-NP-Za-km-z1-9]{33}\$").matches(address) -> TRON
        Regex("^(EQ|UQ|0:)[A-Za-z0-9+/=_\\-]{44,}\$").matches(address) -> TON
        address.startsWith("0x") -> ETHEREUM
        // A Tron address (T plus 33 chars, 34 in all) also fits this 32–88 length and character
        // set, so the Tron check has to come first.
        Regex("^[1-9A-HJ-NP-Za-km-z]{32,88}\$").matches(address) -> SOLANA
        else -> RYDBERG
    }

    /**
     * Throws NoSuchElementException when no config in ALL has this type.
     */
    fun get(type: ChainType): ChainConfig =
        ALL.first { it.type == type }

    /**
     * Sets only the Accept header; executing the request is left to the caller.
     */
    fun getRequest(url: String): Request {
        return Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .build()
    }
}
