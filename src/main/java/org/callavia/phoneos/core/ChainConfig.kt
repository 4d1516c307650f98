package org.callavia.phoneos.core

/**
 * Centralized chain configuration registry.
 *
 * Single source of truth for every supported chain: IDs, names, RPC endpoints,
 * block explorers, native currency metadata, and built-in tokens.
 *
 * Important: the Rydberg Testnet uses PROBE and the Mainnet uses PRO as native currency.
 *
 * Each [Chain] entry includes:
 * - native currency metadata (name, symbol, decimals)
 * - [NativeCurrency] for transaction display
 * - block explorer URL
 * - built-in [Token] list for display
 */
object ChainConfig {

    // ── Smart Wallet Infrastructure ──────────────────────────────

    /**
     * Smart wallet infrastructure contract addresses.
     */
    object SmartWallet {
        /** EntryPoint contract address. */
        const val ENTRY_POINT = "0x18df4b26d70b7f8b9bcf05dac0410cb68016f7f4"

        /** Paymaster contract address. */
        const val PAYMASTER = "0x5f8194ef3c68936fc16f6720b8c32ce8a32c61b2"

        /** Smart wallet factory contract address. */
        const val WALLET_FACTORY = "0x6ca1eb1ec66118214684524ac5ddedeb74a2211a"
    }

    // ── Chain Registry ───────────────────────────────────────────

    val RYDBERG = Chain(
        key = "rydberg",
        chainId = 8004L,
        name = "SampleChain Rydberg Testnet",
        shortName = "Rydberg",
        rpcUrls = listOf("https://scan.samplechain.example/chain/rydberg-rpc"),
        nativeCurrency = NativeCurrency("PROBE", "PROBE", 18),
        blockExplorerUrl = "https://scan.samplechain.example/rydberg",
        isTestnet = true,
        tokens = listOf(
            Token(
                symbol = "PROBE",
                name = "PROBE",
                address = "0x0000000000000000000000000000000000000000",
                decimals = 18,
                isNative = true,
            ),
        ),
    )

    /**
     * The native symbol here is PRO, while RYDBERG uses PROBE. USDT is listed with 4 decimals, so
     * 1 USDT is 10,000 base units here, compared with 1,000,000 on Ethereum. Amounts must always
     * be scaled with the decimals of the token on this chain. The list has a single RPC URL, so
     * there is no fallback endpoint.
     */
    val MAINNET = Chain(
        key = "mainnet",
        chainId = 142857L,
        name = "SampleChain Mainnet",
        shortName = "SampleChain",
        rpcUrls = listOf("https://rpc.samplechain.example"),
        nativeCurrency = NativeCurrency("PRO", "PRO", 18),
        blockExplorerUrl = "https://scan.samplechain.example",
        isTestnet = false,
        tokens = listOf(
            Token("PRO", "PRO", "0x0000000000000000000000000000000000000000", 18, true),
            Token("OUSD", "OUSD", "0x224fb22b30b33025ee7044c951e80d6d05c4fd99", 18, false),
            Token("TCO", "TCO v2", "0xfabc66a87ad41e1050d7b2126db2bd8dfdd9094d", 18, false),
            Token("USDT", "USDT", "0x7de458fed8e3104076abff9bab2b3af6c9e11b4d", 4, false),
            Token("KGEN", "King GEN", "0x13998aa4dc38839e2f53cab0770ff5e49e4d6af1", 18, false),
            Token("RED", "RED", "0x9a47b958a87f02c0541d47a7bf294be5f32d1ec3", 18, false),
            Token("OZ", "Ounce", "0xa461e830e3c30ffb84a88acf44f3b1a1375b02db", 18, false),
        ),
    )

    /**
     * getRpcUrl returns only the first entry of rpcUrls, so list order decides the primary
     * endpoint. The later URLs are reached only by code that reads the whole list. USDT and USDC
     * use 6 decimals here.
     */
    val ETHEREUM = Chain(
        key = "ethereum",
        chainId = 1L,
        name = "Ethereum Mainnet",
        shortName = "ETH",
        rpcUrls = listOf(
            "https://eth.llamarpc.com",
            "https://rpc.ankr.com/eth",
            "https://ethereum-rpc.publicnode.com",
        ),
        nativeCurrency = NativeCurrency("Ether", "ETH", 18),
        blockExplorerUrl = "https://etherscan.io",
        isTestnet = false,
        tokens = listOf(
            Token("ETH", "Ether", "0x0000000000000000000000000000000000000000", 18, true),
            Token("USDT", "Tether USD", "0xdAC17F958D2ee523a2206206994597C13D831ec7", 6, false),
            Token("USDC", "USD Coin", "0xA0b86991c6218b36c1d19D4a2e9Eb0cE3606eB48", 6, false),
        ),
    )

    /**
     * USDT and USDC use 18 decimals on this chain, not 6 as on the other EVM chains. This means 1
     * USDT is 10^18 base units here but 10^6 on Ethereum. A token's decimals must never be reused
     * across chains just because the symbol matches.
     */
    val BSC = Chain(
        key = "bsc",
        chainId = 56L,
        name = "BNB Smart Chain",
        shortName = "BSC",
        rpcUrls = listOf(
            "https://bsc-rpc.publicnode.com",
            "https://bsc-dataseed1.binance.org",
            "https://bsc-dataseed2.binance.org",
            "https://rpc.ankr.com/bsc",
        ),
        nativeCurrency = NativeCurrency("BNB", "BNB", 18),
        blockExplorerUrl = "https://bscscan.com",
        isTestnet = false,
        tokens = listOf(
            Token("BNB", "BNB", "0x0000000000000000000000000000000000000000", 18, true),
            Token("USDT", "Tether USD", "0x55d398326f99059fF775485246999027B3197955", 18, false),
            Token("USDC", "USD Coin", "0x8AC76a51cc950d9822D68b83fE1Ad97B32Cd580d", 18, false),
        ),
    )

    /**
     * The native currency is POL with 18 decimals. Both stablecoins use 6 decimals, so 1 USDC is
     * 1,000,000 base units.
     */
    val POLYGON = Chain(
        key = "polygon",
        chainId = 137L,
        name = "Polygon PoS",
        shortName = "Polygon",
        rpcUrls = listOf(
            "https://polygon-rpc.com",
            "https://rpc.ankr.com/polygon",
            "https://polygon-bor-rpc.publicnode.com",
        ),
        nativeCurrency = NativeCurrency("POL", "POL", 18),
        blockExplorerUrl = "https://polygonscan.com",
        isTestnet = false,
        tokens = listOf(
            Token("POL", "POL", "0x0000000000000000000000000000000000000000", 18, true),
            Token("USDT", "Tether USD", "0xc2132D05D31c914a87C6611C10748AEb04B58e8F", 6, false),
            Token("USDC", "USD Coin", "0x3c499c542cEF5E3811e1192ce70d8cC03d5c3359", 6, false),
        ),
    )

    /**
     * The native symbol here is ETH, the same as on ETHEREUM, ARBITRUM and OPTIMISM. A symbol
     * alone therefore cannot identify a chain; use chainId or key. Only ETH and USDC are built in
     * here.
     */
    val BASE = Chain(
        key = "base",
        chainId = 8453L,
        name = "Base",
        shortName = "Base",
        rpcUrls = listOf(
            "https://mainnet.base.org",
            "https://rpc.ankr.com/base",
            "https://base-rpc.publicnode.com",
        ),
        nativeCurrency = NativeCurrency("Ether", "ETH", 18),
        blockExplorerUrl = "https://basescan.org",
        isTestnet = false,
        tokens = listOf(
            Token("ETH", "Ether", "0x0000000000000000000000000000000000000000", 18, true),
            Token("USDC", "USD Coin", "0x833589fCD6eDb6E08f4c7C32D4f71b54bdA02913", 6, false),
        ),
    )

    /**
     * The native currency is ETH, shared with other chains, so look up by chainId 42161 or key
     * "arbitrum". USDT and USDC use 6 decimals.
     */
    val ARBITRUM = Chain(
        key = "arbitrum",
        chainId = 42161L,
        name = "Arbitrum One",
        shortName = "Arbitrum",
        rpcUrls = listOf(
            "https://arb1.arbitrum.io/rpc",
            "https://rpc.ankr.com/arbitrum",
            "https://arbitrum-one-rpc.publicnode.com",
        ),
        nativeCurrency = NativeCurrency("Ether", "ETH", 18),
        blockExplorerUrl = "https://arbiscan.io",
        isTestnet = false,
        tokens = listOf(
            Token("ETH", "Ether", "0x0000000000000000000000000000000000000000", 18, true),
            Token("USDT", "Tether USD", "0xFd086bC7CD5C481DCC9C85ebE478A1C0b69FCbb9", 6, false),
            Token("USDC", "USD Coin", "0xaf88d065e77c8cC2239327C5EDb3A432268e5831", 6, false),
        ),
    )

    /**
     * Transaction links resolve under this explorer as "<explorer>/tx/<hash>" through getTxUrl.
     * The native currency is ETH, and both stablecoins use 6 decimals.
     */
    val OPTIMISM = Chain(
        key = "optimism",
        chainId = 10L,
        name = "OP Mainnet",
        shortName = "Optimism",
        rpcUrls = listOf(
            "https://mainnet.optimism.io",
            "https://rpc.ankr.com/optimism",
            "https://optimism-rpc.publicnode.com",
        ),
        nativeCurrency = NativeCurrency("Ether", "ETH", 18),
        blockExplorerUrl = "https://optimistic.etherscan.io",
        isTestnet = false,
        tokens = listOf(
            Token("ETH", "Ether", "0x0000000000000000000000000000000000000000", 18, true),
            Token("USDT", "Tether USD", "0x94b008aA00579c1307B0EF2c499aD98a8ce58e58", 6, false),
            Token("USDC", "USD Coin", "0x0b2C639c533813f4Aa9D7837CAf62653d097Ff85", 6, false),
        ),
    )

    /**
     * This chain is marked isEvm = false. The USDT address is in Tron's base58 form, not 0x hex,
     * so hex-only address checks would reject it. With 6 decimals, 1 TRX is 1,000,000 base units.
     * findByChainId returns the first match in ALL_CHAINS order, so this ID must stay unique
     * across all entries.
     */
    val TRON = Chain(
        key = "tron",
        chainId = 728126428L,
        name = "Tron",
        shortName = "TRX",
        rpcUrls = listOf("https://api.trongrid.io"),
        nativeCurrency = NativeCurrency("TRX", "TRX", 6),
        blockExplorerUrl = "https://tronscan.org",
        isTestnet = false,
        tokens = listOf(
            Token("TRX", "TRX", "0x0000000000000000000000000000000000000000", 6, true),
            Token("USDT", "Tether USD (TRC20)", "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t", 6, false),
        ),
        isEvm = false,
        iconRes = "ic_chain_default",
    )

    val BITCOIN = Chain(
        key = "bitcoin",
        chainId = 0L,
        name = "Bitcoin",
        shortName = "BTC",
        rpcUrls = listOf(
            "https://blockstream.info/api",
            "https://mempool.space/api",
        ),
        nativeCurrency = NativeCurrency("Bitcoin", "BTC", 8),
        blockExplorerUrl = "https://mempool.space",
        isTestnet = false,
        tokens = listOf(
            Token("BTC", "Bitcoin", "0x0000000000000000000000000000000000000000", 8, true),
        ),
        isEvm = false,
        iconRes = "ic_chain_default",
    )

    /**
     * This chain is marked isEvm = false. Its token addresses are base58 strings, not 0x hex. With
     * 9 decimals, 1 SOL is 1,000,000,000 base units. Only the first RPC URL is returned by
     * getRpcUrl.
     */
    val SOLANA = Chain(
        key = "solana",
        chainId = 900L,
        name = "Solana",
        shortName = "SOL",
        rpcUrls = listOf(
            "https://api.mainnet-beta.solana.com",
            "https://rpc.ankr.com/solana",
        ),
        nativeCurrency = NativeCurrency("SOL", "SOL", 9),
        blockExplorerUrl = "https://solscan.io",
        isTestnet = false,
        tokens = listOf(
            Token("SOL", "SOL", "0x0000000000000000000000000000000000000000", 9, true),
            Token("USDC", "USD Coin", "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v", 6, false),
            Token("USDT", "Tether USD", "Es9vMFrzaCERmJfrF4H2FYD4KCoNkY11McCe8BenwNYB", 6, false),
        ),
        isEvm = false,
        iconRes = "ic_chain_default",
    )

    /** All chains available in the app. */
    val ALL_CHAINS: List<Chain> = listOf(
        RYDBERG,
        MAINNET,
        ETHEREUM,
        BSC,
        POLYGON,
        BASE,
        ARBITRUM,
        OPTIMISM,
        TRON,
        BITCOIN,
        SOLANA,
    )

    // ── Default chain ────────────────────────────────────────────

    val DEFAULT_CHAIN: Chain = RYDBERG

    // ── Lookup helpers ───────────────────────────────────────────

    /** Find a chain by its chain ID, or null if unknown. */
    fun findByChainId(chainId: Long): Chain? =
        ALL_CHAINS.find { it.chainId == chainId }

    /** Find a chain by its unique key string. */
    fun findByKey(key: String): Chain? =
        ALL_CHAINS.find { it.key == key }

    /** Get the first (primary) RPC URL for a chain. */
    fun getRpcUrl(chainId: Long): String? =
        findByChainId(chainId)?.rpcUrls?.firstOrNull()

    /** Get the block explorer URL for a transaction hash on a given chain. */
    fun getTxUrl(chainId: Long, txHash: String): String? =
        findByChainId(chainId)?.let { "${it.blockExplorerUrl}/tx/$txHash" }

    /** Get the block explorer URL for an address on a given chain. */
    fun getAddressUrl(chainId: Long, address: String): String? =
        findByChainId(chainId)?.let { "${it.blockExplorerUrl}/address/$address" }

    // ── Data classes ─────────────────────────────────────────────

    /**
     * Represents a blockchain network configuration.
     *
     * @property key       Unique key string for the chain.
     * @property chainId   Numeric chain ID.
     * @property name      Full human-readable network name.
     * @property shortName Short display name for compact UI labels.
     * @property rpcUrls   List of RPC endpoint URLs (first is primary).
     * @property nativeCurrency Native currency metadata.
     * @property blockExplorerUrl Block explorer base URL.
     * @property isTestnet Whether this is a test network.
     * @property tokens    List of known tokens on this chain.
     * @property isEvm     Whether this chain is EVM-compatible.
     * @property iconRes   Icon resource name for UI display.
     */
    data class Chain(
        val key: String,
        val chainId: Long,
        val name: String,
        val shortName: String,
        val rpcUrls: List<String>,
        val nativeCurrency: NativeCurrency,
        val blockExplorerUrl: String,
        val isTestnet: Boolean,
        val tokens: List<Token>,
        val isEvm: Boolean = true,
        val iconRes: String = "ic_chain_default",
    )

    /**
     * Native currency metadata for a chain.
     */
    data class NativeCurrency(
        val name: String,
        val symbol: String,
        val decimals: Int,
    )

    /**
     * Token metadata for a specific chain contract.
     */
    data class Token(
        val symbol: String,
        val name: String,
        val address: String,
        val decimals: Int,
        val isNative: Boolean,
    )
}
