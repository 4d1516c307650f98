/*
 * Gathers one account's balances across EVM chains, Tron, Bitcoin and Solana into a single
 * snapshot. getPortfolio starts the per-network queries concurrently. The EVM path tries each
 * chain's remembered working RPC through Web3jRegistry first, then queries the rest in parallel,
 * and reads ERC-20 balances with bounded retries and concurrency. Tron and Bitcoin add up the
 * legacy and standard addresses from their signers, and Solana uses JSON-RPC directly over the
 * injected OkHttpClient. Most network failures become zero amounts, dropped tokens or a failed
 * flag instead of exceptions, so one unreachable network does not stop the snapshot.
 */
package org.callavia.phoneos.wallet

import android.util.Log
import java.math.BigDecimal
import java.math.BigInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.callavia.phoneos.core.ChainConfig
import org.web3j.abi.FunctionEncoder
import org.web3j.abi.FunctionReturnDecoder
import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.Utf8String
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.abi.datatypes.generated.Uint8
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.DefaultBlockParameterName
import org.web3j.protocol.core.methods.request.Transaction

@Singleton
class MultichainQueryService @Inject constructor(
    private val walletManager: WalletManager,
    private val tronSigner: TronTransactionSigner,
    private val bitcoinSigner: BitcoinTransactionSigner,
    internal val web3jRegistry: Web3jRegistry,
    private val baseHttpClient: OkHttpClient,
    private val standardizationManager: WalletStandardizationManager,
) {

    companion object {
        private const val TAG = "MultichainQueryService"
        /**
         * Each ERC-20 balance is tried up to 3 times with 200 ms between tries, so a token waits
         * at most twice (400 ms) before it is dropped.
         */
        private const val ERC20_QUERY_ATTEMPTS = 3
        private const val ERC20_RETRY_DELAY_MS = 200L
        /**
         * Applies per RPC attempt, not per chain: each tryQueryEvmOnce call creates its own
         * semaphore, so parallel attempts on one chain can each run 5 token calls.
         */
        private const val EVM_ERC20_CONCURRENCY = 5
        private const val SOL_DECIMALS = 9
        /**
         * Sent as the programId filter to getTokenAccountsByOwner, so only token accounts owned by
         * that program are returned.
         */
        private const val SPL_TOKEN_PROGRAM_ID = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA"
    }

    /**
     * The secondary constructor wraps one URL in a one-element list. The order of rpcUrls matters
     * because queryEvmChain awaits fallback URLs in list order.
     */
    data class EvmChain(val chainId: Long, val name: String, val rpcUrls: List<String>, val nativeSymbol: String) {
        constructor(chainId: Long, name: String, rpcUrl: String, nativeSymbol: String) :
            this(chainId, name, listOf(rpcUrl), nativeSymbol)
    }

    /**
     * amount is already scaled by decimals; for example, a raw 2500000 with decimals 6 is stored
     * as 2.5.
     */
    data class TokenBalance(val contractAddress: String, val symbol: String, val decimals: Int, val amount: BigDecimal)

    /**
     * A failed chain still appears in the results with nativeAmount zero and failed true, so
     * callers must check the flag before treating zero as a real balance.
     */
    data class ChainBalance(val chainId: Long, val chainName: String, val nativeSymbol: String, val nativeAmount: BigDecimal, val tokenBalances: List<TokenBalance> = emptyList(), val failed: Boolean = false, val failReason: String? = null)

    data class TronBalance(val trxAmount: BigDecimal, val trc20Balances: List<TokenBalance> = emptyList())

    data class BitcoinBalance(val btcAmount: BigDecimal, val satoshis: Long)

    /**
     * Like ChainBalance, a failed Solana query still returns an object carrying the address, zero
     * SOL and a short failReason.
     */
    data class SolanaBalance(val address: String, val solAmount: BigDecimal, val splTokens: List<TokenBalance> = emptyList(), val failed: Boolean = false, val failReason: String? = null)

    /**
     * timestampMs defaults to construction time, which is after every sub-query has finished.
     */
    data class PortfolioSnapshot(val evmBalances: List<ChainBalance>, val tronBalance: TronBalance?, val bitcoinBalance: BitcoinBalance?, val solanaBalance: SolanaBalance? = null, val timestampMs: Long = System.currentTimeMillis())

    /**
     * getProbeBalance looks up chain id 8004 in this list with first, so removing that entry makes
     * it throw.
     */
    val defaultEvmChains: List<EvmChain> = listOf(
        EvmChain(8004L, "CallaVia", "https://rpc.example/chain/rydberg-rpc", "PROBE"),
        EvmChain(1L, "Ethereum", "https://eth.llamarpc.com", "ETH"),
        EvmChain(8453L, "Base", "https://mainnet.base.org", "ETH"),
        EvmChain(42161L, "Arbitrum", "https://arb1.arbitrum.io/rpc", "ETH"),
        EvmChain(10L, "Optimism", "https://mainnet.optimism.io", "ETH"),
        EvmChain(137L, "Polygon", "https://polygon-rpc.com", "MATIC"),
        EvmChain(56L, "BSC", "https://bsc-dataseed.binance.org", "BNB"),
        EvmChain(43114L, "Avalanche", "https://api.avax.network/ext/bc/C/rpc", "AVAX")
    )

    suspend fun getPortfolio(
        accountIndex: Int = 0,
        evmChains: List<EvmChain> = defaultEvmChains,
        trc20Tokens: Map<String, Pair<String, Int>> = emptyMap(),
        skipEvm: Boolean = false,
        evmErc20Tokens: Map<Long, Map<String, Pair<String, Int>>> = emptyMap(),
    ): PortfolioSnapshot = coroutineScope {
        // Because this is a coroutineScope, an exception escaping any child cancels the other
        // queries and is rethrown. skipEvm leaves evm null, which becomes an empty list.
        val evm = if (skipEvm) null else async { queryEvmChains(accountIndex, evmChains, evmErc20Tokens) }
        val tron = async { queryTron(accountIndex, trc20Tokens) }
        val bitcoin = async { queryBitcoin(accountIndex) }
        val solana = async { querySolana(accountIndex) }
        PortfolioSnapshot(evm?.await() ?: emptyList(), tron.await(), bitcoin.await(), solana.await())
    }

    suspend fun queryEvmChains(
        accountIndex: Int = 0,
        chains: List<EvmChain> = defaultEvmChains,
        erc20TokensByChain: Map<Long, Map<String, Pair<String, Int>>> = emptyMap(),
    ): List<ChainBalance> = coroutineScope {
        // When the account has no EVM address, no chain is queried and an empty list is returned.
        val address = walletManager.getWalletAddress(accountIndex) ?: return@coroutineScope emptyList()
        // Chains run in parallel on IO, and the results keep the input order because they are
        // awaited in launch order.
        chains.map { chain ->
            async(Dispatchers.IO) { queryEvmChain(address, chain, erc20TokensByChain[chain.chainId] ?: emptyMap()) }
        }.map { it.await() }.filterNotNull()
    }

    suspend fun queryEvmChain(
        address: String,
        chain: EvmChain,
        erc20Tokens: Map<String, Pair<String, Int>> = emptyMap(),
    ): ChainBalance? = withContext(Dispatchers.IO) {
        // Sticky good RPC: try the last one that worked for this chain first.
        val sticky = web3jRegistry.goodRpcFor(chain.chainId)
            ?.takeIf { it in chain.rpcUrls }
        // The sticky URL is used only while it is still in this chain's list. On success it is
        // noted again and returned without contacting the other URLs.
        if (sticky != null) {
            tryQueryEvmOnce(sticky, address, chain, erc20Tokens)?.let {
                web3jRegistry.noteGoodRpc(chain.chainId, sticky)
                return@withContext it
            }
        }
        // Sticky missing or failed: try the remaining RPCs.
        val remaining = chain.rpcUrls.filterNot { it == sticky }
        // Reached when the only URL was the sticky one and it just failed, or when the list is
        // empty.
        if (remaining.isEmpty()) {
            return@withContext failedChainBalance(chain)
        }
        coroutineScope {
            // All remaining URLs are queried at once but awaited in list order, so the first
            // success in list order wins. For example, with [A, B] where only B succeeds, the loop
            // waits for A to fail before taking B.
            val attempts = remaining.map { rpcUrl ->
                async(Dispatchers.IO) { rpcUrl to tryQueryEvmOnce(rpcUrl, address, chain, erc20Tokens) }
            }
            for (attempt in attempts) {
                val (rpcUrl, balance) = attempt.await()
                if (balance != null) {
                    web3jRegistry.noteGoodRpc(chain.chainId, rpcUrl)
                    // Cancels attempts still in flight once a winner is found.
                    attempts.forEach { it.cancel() }
                    return@coroutineScope balance
                }
            }
            // Reached only when every remaining attempt returned null.
            failedChainBalance(chain)
        }
    }

    internal suspend fun tryQueryEvmOnce(
        rpcUrl: String,
        address: String,
        chain: EvmChain,
        erc20Tokens: Map<String, Pair<String, Int>>,
    ): ChainBalance? {
        // Returns null on any exception so queryEvmChain can move on to the next URL. The native
        // balance is read first, so if that read fails no token calls are made.
        val web3 = web3jRegistry.forRpcUrl(rpcUrl)
        return try {
            val (nativeAmount, tokenBalances) = coroutineScope {
                val nativeWei = web3.ethGetBalance(address, DefaultBlockParameterName.LATEST).send().balance
                // Limits how many ERC-20 balance calls run at once against one RPC.
                val semaphore = Semaphore(EVM_ERC20_CONCURRENCY)
                val tokens = erc20Tokens.map { (contract, meta) ->
                    async {
                        semaphore.withPermit {
                            val (symbol, decimals) = meta
                            var raw: BigInteger? = null
                            // raw stays null only if every attempt threw; any returned value,
                            // including zero, ends the loop.
                            for (attempt in 1..ERC20_QUERY_ATTEMPTS) {
                                raw = try {
                                    queryErc20Balance(web3, address, contract)
                                } catch (e: Exception) {
                                    null
                                }
                                if (raw != null || attempt == ERC20_QUERY_ATTEMPTS) break
                                delay(ERC20_RETRY_DELAY_MS)
                            }
                            // Tokens that failed every attempt and tokens that hold zero are both
                            // left out, so a missing token does not tell an error apart from an
                            // empty balance.
                            if (raw == null || raw.signum() <= 0) null
                            else TokenBalance(contract, symbol, decimals, BigDecimal(raw).movePointLeft(decimals))
                        }
                    }
                }.mapNotNull { it.await() }
                // The native coin is taken to have 18 decimals on every chain: 1500000000000000000
                // wei becomes 1.5.
                BigDecimal(nativeWei).movePointLeft(18) to tokens
            }
            Log.d(TAG, "${chain.name} via $rpcUrl: $address = $nativeAmount ${chain.nativeSymbol}")
            ChainBalance(
                chainId = chain.chainId,
                chainName = chain.name,
                nativeSymbol = chain.nativeSymbol,
                nativeAmount = nativeAmount,
                tokenBalances = tokenBalances,
            )
        } catch (e: Exception) {
            // Only the exception class is logged, not its message.
            Log.w(TAG, "queryEvmChain(${chain.name}) rpc=$rpcUrl failed: ${e::class.simpleName}")
            null
        }
    }

    /**
     * Uses the same fixed message as the fallback branch of sanitizeChainError, whatever the cause
     * of the failure.
     */
    internal fun failedChainBalance(chain: EvmChain): ChainBalance = ChainBalance(
        chainId = chain.chainId,
        chainName = chain.name,
        nativeSymbol = chain.nativeSymbol,
        nativeAmount = BigDecimal.ZERO,
        tokenBalances = emptyList(),
        failed = true,
        failReason = "暂时无法获取, 请稍后重试",
    )

    // Strips internal error detail to a short user-facing string.
    private fun sanitizeChainError(e: Throwable?): String {
        // Matches on the lowercased message; a null throwable or message becomes empty and reaches
        // the last branch. Branch order decides ties, so a message containing both timeout and 429
        // gets the timeout text.
        val msg = (e?.message)?.lowercase().orEmpty()
        return when {
            msg.contains("timeout") || msg.contains("timed out") -> "网络超时, 稍后重试"
            msg.contains("unknown host") || msg.contains("unreachable") -> "暂时无法连接, 请检查网络"
            msg.contains("ssl") || msg.contains("certificate") -> "安全连接异常"
            msg.contains("429") || msg.contains("rate limit") -> "请求过于频繁, 稍后重试"
            else -> "暂时无法获取, 请稍后重试"
        }
    }

    suspend fun queryErc20Balance(
        web3: Web3j,
        ownerAddress: String,
        tokenContract: String,
    ): BigInteger = withContext(Dispatchers.IO) {
        // Encodes balanceOf(owner) and sends it as a read-only eth_call from the owner's own
        // address.
        val balanceFn = Function("balanceOf", listOf(Address(ownerAddress)), listOf(object : TypeReference<Uint256>() {}))
        val balanceTx = Transaction.createEthCallTransaction(ownerAddress, tokenContract, FunctionEncoder.encode(balanceFn))
        val balanceResult = web3.ethCall(balanceTx, DefaultBlockParameterName.LATEST).send()
        // RPC errors are thrown so the retry loop in tryQueryEvmOnce counts them as a failed try
        // rather than a zero balance.
        if (balanceResult.hasError()) {
            throw IllegalStateException(balanceResult.error?.message)
        }
        // An empty or undecodable return gives zero, which the caller then drops like any zero
        // balance.
        val decoded = FunctionReturnDecoder.decode(balanceResult.value, balanceFn.outputParameters)
        (decoded.firstOrNull() as? Uint256)?.value ?: BigInteger.ZERO
    }

    suspend fun fetchErc20Meta(
        chainId: Long,
        rpcUrls: List<String>,
        contract: String,
    ): Pair<String, Int>? = withContext(Dispatchers.IO) {
        try {
            // Uses a single URL, the sticky one if still listed or otherwise the first, with no
            // fallback to the others.
            val sticky = web3jRegistry.goodRpcFor(chainId)?.takeIf { it in rpcUrls }
            val rpcUrl = sticky ?: rpcUrls.firstOrNull() ?: return@withContext null
            val web3 = web3jRegistry.forRpcUrl(rpcUrl)

            val symbolFn = Function("symbol", emptyList(), listOf(object : TypeReference<Utf8String>() {}))
            val symbolTx = Transaction.createEthCallTransaction(null, contract, FunctionEncoder.encode(symbolFn))
            val symbolResult = web3.ethCall(symbolTx, DefaultBlockParameterName.LATEST).send()
            // An empty 0x result, such as from an address with no contract code, means no metadata
            // is returned.
            if (symbolResult.hasError() || symbolResult.value == "0x") return@withContext null
            if (symbolResult.value.isNullOrBlank()) return@withContext null
            // A decode that yields no elements or a different type throws here; the catch below
            // turns that into null.
            val symbol = (FunctionReturnDecoder.decode(symbolResult.value, symbolFn.outputParameters)[0] as Utf8String).value
            if (symbol.isBlank()) return@withContext null

            val decFn = Function("decimals", emptyList(), listOf(object : TypeReference<Uint8>() {}))
            val decTx = Transaction.createEthCallTransaction(null, contract, FunctionEncoder.encode(decFn))
            val decResult = web3.ethCall(decTx, DefaultBlockParameterName.LATEST).send()
            // Decimals fall back to 18 when the call errors or returns 0x, so a token that has a
            // symbol but no decimals function is still accepted.
            val decimals = if (decResult.hasError() || decResult.value == "0x") 18
                else (FunctionReturnDecoder.decode(decResult.value, decFn.outputParameters)[0] as Uint8).value.toInt()

            symbol to decimals
        } catch (e: Exception) { null }
    }

    suspend fun queryTron(
        accountIndex: Int = 0,
        trc20Tokens: Map<String, Pair<String, Int>> = emptyMap(),
    ): TronBalance? = withContext(Dispatchers.IO) {
        // Query both the legacy and the standard Tron address and sum their balances.
        val legacyAddr = tronSigner.getTronAddress(accountIndex)
        val standardAddr = tronSigner.getTronAddressStandard(accountIndex)
        // distinct stops one address from being counted twice when the legacy and standard
        // derivations produce the same string.
        val addrs = listOfNotNull(legacyAddr, standardAddr).distinct()
        if (addrs.isEmpty()) return@withContext null

        // An address whose query fails adds zero instead of aborting, so the total can be a
        // partial sum; for example, 1000000 sun plus one failed address gives 1 TRX.
        val trxSun = addrs.fold(0L) { acc, addr ->
            acc + try {
                tronSigner.getTrxBalance(addr)
            } catch (e: Exception) {
                Log.w(TAG, "TRX balance query failed (${addr.take(6)}…): ${e.message}")
                0L
            }
        }
        // TRX uses 6 decimals: 2500000 sun becomes 2.5.
        val trxAmount = BigDecimal(trxSun).movePointLeft(6)

        val trc20 = trc20Tokens.mapNotNull { (contract, sd) ->
            val (symbol, decimals) = sd
            // Each token is summed across the addresses one after another, one call per address
            // per token.
            val raw = addrs.fold(BigInteger.ZERO) { acc, addr ->
                acc + try {
                    tronSigner.getTrc20Balance(contract, addr)
                } catch (e: Exception) {
                    Log.w(TAG, "TRC20 balance query failed ($contract @ ${addr.take(6)}…): ${e.message}")
                    BigInteger.ZERO
                }
            }
            // Tokens whose summed raw amount is zero or less are omitted.
            if (raw <= BigInteger.ZERO) null
            else TokenBalance(contract, symbol, decimals, BigDecimal(raw).movePointLeft(decimals))
        }

        Log.d(TAG, "Tron[dual]: legacy=$legacyAddr std=$standardAddr → $trxAmount TRX + ${trc20.size} tokens")
        TronBalance(trxAmount, trc20)
    }

    suspend fun getTrxBalance(accountIndex: Int = 0): BigDecimal = withContext(Dispatchers.IO) {
        // Unlike queryTron, this reads only the legacy address and lets exceptions from the signer
        // propagate.
        val address = tronSigner.getTronAddress(accountIndex) ?: return@withContext BigDecimal.ZERO
        BigDecimal(tronSigner.getTrxBalance(address)).movePointLeft(6)
    }

    suspend fun queryBitcoin(accountIndex: Int = 0): BitcoinBalance? = withContext(Dispatchers.IO) {
        // Query both the legacy and the standard Bitcoin address and sum their balances.
        val legacyAddr = bitcoinSigner.getBitcoinAddress(accountIndex)
        val standardAddr = bitcoinSigner.getBitcoinAddressStandard(accountIndex)
        val addrs = listOfNotNull(legacyAddr, standardAddr).distinct()
        if (addrs.isEmpty()) return@withContext null

        // Same failure handling as Tron: a failed address adds 0 sat, and the failure is logged
        // with a shortened address.
        val totalSat = addrs.fold(0L) { acc, addr ->
            acc + try {
                bitcoinSigner.getBalanceSat(addr)
            } catch (e: Exception) {
                Log.w(TAG, "BTC balance query failed (${addr.take(8)}…): ${e.message}"); 0L
            }
        }
        // Bitcoin uses 8 decimals: 150000000 sat becomes 1.5 BTC, while satoshis keeps the exact
        // integer total.
        val btcAmount = BigDecimal(totalSat).movePointLeft(8)
        Log.d(TAG, "Bitcoin[dual]: legacy=$legacyAddr std=$standardAddr → $btcAmount BTC (${totalSat} sat)")
        BitcoinBalance(btcAmount, totalSat)
    }

    suspend fun getBtcBalance(accountIndex: Int = 0): BigDecimal = withContext(Dispatchers.IO) {
        // A null result, when there is no address, gives zero.
        queryBitcoin(accountIndex)?.btcAmount ?: BigDecimal.ZERO
    }

    suspend fun querySolana(accountIndex: Int = 0): SolanaBalance? = withContext(Dispatchers.IO) {
        // Only the standard Solana address is queried, unlike Tron and Bitcoin.
        val address = walletManager.getStandardSolanaAddress(accountIndex) ?: return@withContext null
        try {
            // The balance and the SPL tokens come from two sequential RPC calls. If either throws,
            // the whole result is marked failed with zero SOL and no tokens.
            val lamports = solanaGetBalanceLamports(address)
            val solAmount = BigDecimal(lamports).movePointLeft(SOL_DECIMALS)
            val splTokens = solanaGetSplTokens(address)
            Log.d(TAG, "Solana: $address = $solAmount SOL + ${splTokens.size} SPL tokens")
            SolanaBalance(address, solAmount, splTokens)
        } catch (e: Exception) {
            Log.w(TAG, "querySolana failed: ${e::class.simpleName}: ${e.message}")
            // failReason goes through sanitizeChainError, so raw exception text is not put into
            // the result.
            SolanaBalance(address, BigDecimal.ZERO, failed = true,
                failReason = sanitizeChainError(e))
        }
    }

    suspend fun getSolBalance(accountIndex: Int = 0): BigDecimal = withContext(Dispatchers.IO) {
        // A failed query reads as zero here, so callers cannot tell an error from an empty wallet.
        querySolana(accountIndex)?.takeIf { !it.failed }?.solAmount ?: BigDecimal.ZERO
    }

    /**
     * Falls back to the public mainnet endpoint when ChainConfig lists no Solana URL.
     */
    private fun solanaRpcUrl(): String =
        ChainConfig.SOLANA.rpcUrls.firstOrNull() ?: "https://api.mainnet-beta.solana.com"

    private val solanaJsonMedia = "application/json".toMediaType()

    /**
     * Uses a blocking execute; every caller is already on Dispatchers.IO. A missing body throws
     * IllegalStateException through error(), which querySolana catches.
     */
    private fun solanaRpcCall(body: String): JSONObject {
        val request = Request.Builder()
            .url(solanaRpcUrl())
            .post(body.toRequestBody(solanaJsonMedia))
            .header("Content-Type", "application/json")
            .build()
        baseHttpClient.newCall(request).execute().use { response ->
            val text = response.body?.string() ?: error("empty Solana RPC response")
            return JSONObject(text)
        }
    }

    private fun solanaGetBalanceLamports(base58Address: String): Long {
        val body = """{"jsonrpc":"2.0","id":1,"method":"getBalance","params":["$base58Address"]}"""
        // A response with no result object, such as a JSON-RPC error, gives 0 lamports rather than
        // an exception.
        val result = solanaRpcCall(body).optJSONObject("result") ?: return 0L
        return result.optLong("value", 0L)
    }

    private fun solanaGetSplTokens(base58Address: String): List<TokenBalance> {
        // With jsonParsed encoding the node returns decoded token account fields, which the loop
        // below reads.
        val body = """{"jsonrpc":"2.0","id":1,"method":"getTokenAccountsByOwner","params":["$base58Address",{"programId":"$SPL_TOKEN_PROGRAM_ID"},{"encoding":"jsonParsed"}]}"""
        val result = solanaRpcCall(body).optJSONObject("result") ?: return emptyList()
        val accounts = result.optJSONArray("value") ?: return emptyList()
        val out = mutableListOf<TokenBalance>()
        for (i in 0 until accounts.length()) {
            val item = accounts.optJSONObject(i) ?: continue
            // Items missing any level of account.data.parsed.info are skipped.
            val info = item.optJSONObject("account")
                ?.optJSONObject("data")
                ?.optJSONObject("parsed")
                ?.optJSONObject("info") ?: continue
            val mint = info.optString("mint", "")
            val tokenAmount = info.optJSONObject("tokenAmount") ?: continue
            // Prefers the exact uiAmountString. The double uiAmount, converted through toString,
            // is used only when that string is blank or absent.
            val uiAmount = tokenAmount.optString("uiAmountString", "").ifBlank {
                tokenAmount.optDouble("uiAmount", 0.0).toString()
            }.toBigDecimalOrNull() ?: BigDecimal.ZERO
            // Drops empty accounts and accounts without a mint. amount is stored in display units,
            // whereas the EVM and Tron paths scale raw integers themselves.
            if (uiAmount <= BigDecimal.ZERO || mint.isBlank()) continue
            val symbol = splSymbolForMint(mint)
            out.add(TokenBalance(mint, symbol, tokenAmount.optInt("decimals", 0), uiAmount))
        }
        return out
    }

    /**
     * The mint is matched against configured tokens ignoring case. Unknown mints get their first
     * four characters plus an ellipsis; for example, a mint starting with ABCD shows as ABCD….
     */
    private fun splSymbolForMint(mint: String): String =
        ChainConfig.SOLANA.tokens.firstOrNull { it.address.equals(mint, ignoreCase = true) }?.symbol
            ?: "${mint.take(4)}…"

    suspend fun getAllAddresses(accountIndex: Int = 0): Map<String, String?> = withContext(Dispatchers.IO) {
        // With standardization on, the standard address is preferred and legacy is the fallback;
        // with it off, only the legacy address is returned. EVM and Solana addresses do not depend
        // on the flag.
        val standardize = standardizationManager.enabled

        val btcAddr = if (standardize)
            bitcoinSigner.getBitcoinAddressStandard(accountIndex) ?: bitcoinSigner.getBitcoinAddress(accountIndex)
        else bitcoinSigner.getBitcoinAddress(accountIndex)

        val tronAddr = if (standardize)
            tronSigner.getTronAddressStandard(accountIndex) ?: tronSigner.getTronAddress(accountIndex)
        else tronSigner.getTronAddress(accountIndex)

        // Keys are fixed strings; a null value means that chain has no address for the account.
        mapOf(
            "EVM" to walletManager.getWalletAddress(accountIndex),
            "Tron" to tronAddr,
            "Bitcoin" to btcAddr,
            "Solana" to walletManager.getStandardSolanaAddress(accountIndex),
        )
    }

    // Convenience: PROBE native balance.
    suspend fun getProbeBalance(accountIndex: Int = 0): BigDecimal = withContext(Dispatchers.IO) {
        val address = walletManager.getWalletAddress(accountIndex) ?: return@withContext BigDecimal.ZERO
        // Runs the full sticky-and-fallback path with no ERC-20 tokens. A failed chain returns
        // zero, the same as an empty balance.
        queryEvmChain(address, defaultEvmChains.first { it.chainId == 8004L })?.nativeAmount ?: BigDecimal.ZERO
    }
}
