/*
 * Builds ABI-encoded calls to a swap router, its factory and pair contracts through web3j, and
 * sends swaps or reads quotes, arbitrage candidates and pool reserves. Every swap first asks the
 * router for a quote via getSwapQuote, cuts that amount by slippageBps, adds a deadline and hands
 * the encoded Function to TransactionSigner.callContract. Read paths go through eth_call against
 * the latest block: callAmounts for router amount arrays, ethCall for single factory and pair
 * reads. The mutable address and tuning fields are shared by every caller of this singleton and
 * must be set before use; blank addresses make swaps throw and reads return null or an empty list.
 */
package org.callavia.phoneos.defi

import android.util.Log
import java.io.IOException
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.callavia.phoneos.wallet.TransactionSigner
import org.web3j.abi.FunctionEncoder
import org.web3j.abi.FunctionReturnDecoder
import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.DynamicArray
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.Type
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.crypto.Credentials
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.DefaultBlockParameterName
import org.web3j.protocol.core.methods.request.Transaction

/**
 * ProSwapClient — swaps, quotes, arbitrage scanning and liquidity info via the ProSwap router and factory.
 */
@Singleton
class ProSwapClient @Inject constructor(
    private val transactionSigner: TransactionSigner
) {
    companion object {
        private const val TAG = "ProSwapClient"
        /**
         * Largest value a uint256 can hold, 2^256 − 1.
         */
        val MAX_UINT256: BigInteger = BigInteger.valueOf(2).pow(256).subtract(BigInteger.ONE)
    }

    /**
     * Blank means unconfigured; each public method checks the addresses it needs on every call
     * rather than once at setup.
     */
    var routerAddress: String = ""
    var factoryAddress: String = ""
    var wrappedNativeAddress: String = ""
    /**
     * Basis points out of 10000 taken off a quoted output; 50 makes the minimum accepted output
     * 99.5% of the quote.
     */
    var slippageBps: Int = 50 // 0.5%
    /**
     * Added to the current Unix time in seconds to form the swap deadline.
     */
    var deadlineSeconds: Long = 120

    /**
     * amountOut is the last entry of the router's getAmountsOut array, and priceImpactBps is the
     * shortfall of amountOut/amountIn below 1, in basis points, floored at zero.
     */
    data class SwapQuote(
        val amountIn: BigInteger,
        val amountOut: BigInteger,
        val path: List<String>,
        val priceImpactBps: Int
    )

    data class LiquidityInfo(
        val pairAddress: String,
        val reserve0: BigInteger,
        val reserve1: BigInteger,
        val token0: String,
        val token1: String,
        val totalSupply: BigInteger
    )

    /**
     * recommendedAmountIn is simply the tradeAmount that was scanned, not an optimised size.
     */
    data class ArbitrageOpportunity(
        val tokenA: String,
        val tokenB: String,
        val profitBps: Int,
        val recommendedAmountIn: BigInteger
    )

    // ── Swaps ────────────────────────────────────────────────────────────────

    suspend fun swapExactTokensForTokens(
        web3j: Web3j,
        credentials: Credentials,
        amountIn: BigInteger,
        path: List<String>,
        chainId: Long = 8004L
    ): TransactionSigner.TxResult = withContext(Dispatchers.IO) {
        /**
         * Fails with IllegalArgumentException before any network traffic when the router is unset.
         */
        require(routerAddress.isNotBlank()) { "Router address not set" }
        val quote = getSwapQuote(web3j, amountIn, path)
        /**
         * A missing quote becomes an IllegalStateException; otherwise, for example, a quote of
         * 1000 with 50 bps gives a minimum of 995.
         */
        val amountOutMin = applySlippage(quote?.amountOut ?: error("No quote for this swap"))
        val deadline = deadline()

        /**
         * Arguments follow the router order amountIn, amountOutMin, path, recipient, deadline, and
         * the recipient is the signing account itself.
         */
        val fn = Function(
            "swapExactTokensForTokens",
            listOf(
                Uint256(amountIn),
                Uint256(amountOutMin),
                DynamicArray(Address::class.java, path.map { Address(it) }),
                Address(credentials.address),
                Uint256(deadline)
            ),
            listOf(object : TypeReference<DynamicArray<Uint256>>() {})
        )

        Log.d(TAG, "swapExactTokensForTokens: in=$amountIn, minOut=$amountOutMin, path=${path.size} hops")
        transactionSigner.callContract(
            web3j, credentials, fn, routerAddress, chainId = chainId
        )
    }

    suspend fun swapExactProbeForTokens(
        web3j: Web3j,
        credentials: Credentials,
        amountInWei: BigInteger,
        tokenOut: String,
        chainId: Long = 8004L
    ): TransactionSigner.TxResult = withContext(Dispatchers.IO) {
        // Both addresses are needed because the path starts at the wrapped native token.
        require(routerAddress.isNotBlank() && wrappedNativeAddress.isNotBlank()) {
            "Router/WRAPROBE not set"
        }
        val path = listOf(wrappedNativeAddress, tokenOut)
        val quote = getSwapQuote(web3j, amountInWei, path)
        val amountOutMin = applySlippage(quote?.amountOut ?: error("No quote for this swap"))

        // There is no amountIn argument here; the input amount travels only as the transaction
        // value passed below.
        val fn = Function(
            "swapExactETHForTokens",
            listOf(
                Uint256(amountOutMin),
                DynamicArray(Address::class.java, path.map { Address(it) }),
                Address(credentials.address),
                Uint256(deadline())
            ),
            listOf(object : TypeReference<DynamicArray<Uint256>>() {})
        )

        Log.d(TAG, "swapExactPROBEForTokens: in=${amountInWei}wei, minOut=$amountOutMin")
        // valueWei carries the native amount, so it must equal the amount that was quoted above.
        transactionSigner.callContract(
            web3j, credentials, fn, routerAddress,
            valueWei = amountInWei, chainId = chainId
        )
    }

    suspend fun swapExactTokensForProbe(
        web3j: Web3j,
        credentials: Credentials,
        amountIn: BigInteger,
        tokenIn: String,
        chainId: Long = 8004L
    ): TransactionSigner.TxResult = withContext(Dispatchers.IO) {
        require(routerAddress.isNotBlank() && wrappedNativeAddress.isNotBlank()) {
            "Router/WRAPROBE not set"
        }
        // The path ends at the wrapped native token, matching the router's token-to-native method.
        val path = listOf(tokenIn, wrappedNativeAddress)
        val quote = getSwapQuote(web3j, amountIn, path)
        val amountOutMin = applySlippage(quote?.amountOut ?: error("No quote for this swap"))

        val fn = Function(
            "swapExactTokensForETH",
            listOf(
                Uint256(amountIn),
                Uint256(amountOutMin),
                DynamicArray(Address::class.java, path.map { Address(it) }),
                Address(credentials.address),
                Uint256(deadline())
            ),
            listOf(object : TypeReference<DynamicArray<Uint256>>() {})
        )

        Log.d(TAG, "swapExactTokensForPROBE: in=$amountIn, minOut=$amountOutMin")
        transactionSigner.callContract(
            web3j, credentials, fn, routerAddress, chainId = chainId
        )
    }

    // ── Quotes ───────────────────────────────────────────────────────────────

    suspend fun getSwapQuote(
        web3j: Web3j,
        amountIn: BigInteger,
        path: List<String>
    ): SwapQuote? = withContext(Dispatchers.IO) {
        // Returning null instead of throwing lets the swap methods report a single "No quote"
        // error.
        if (routerAddress.isBlank()) return@withContext null
        try {
            val fn = Function(
                "getAmountsOut",
                listOf(
                    Uint256(amountIn),
                    DynamicArray(Address::class.java, path.map { Address(it) })
                ),
                listOf(object : TypeReference<DynamicArray<Uint256>>() {})
            )
            val amounts = callAmounts(web3j, fn) ?: return@withContext null
            // A valid answer holds one amount per path element, so fewer than two means no hop was
            // priced.
            if (amounts.size < 2) return@withContext null

            val amountOut = amounts.last()
            val priceImpact = if (amountIn > BigInteger.ZERO) {
                // Six decimal places with HALF_UP; for example in 1000 and out 980 give 0.98, so
                // impact is 10000 − 9800 = 200 bps, and out above in gives a negative value
                // clamped to 0.
                val ratio = BigDecimal(amountOut).divide(BigDecimal(amountIn), 6, RoundingMode.HALF_UP)
                Math.max(0, 10000 - (ratio.toDouble() * 10000).toInt())
            } else 0

            SwapQuote(amountIn, amountOut, path, priceImpact)
        } catch (e: Exception) {
            // Any failure, including IOException from callAmounts, is logged and turned into null.
            Log.w(TAG, "getSwapQuote: ${e.message}")
            null
        }
    }

    /**
     * Returns the router's decoded amounts list unchanged, or null when the router is unset, the
     * call fails or returns no data.
     */
    suspend fun getAmountsIn(
        web3j: Web3j,
        amountOut: BigInteger,
        path: List<String>
    ): List<BigInteger>? = withContext(Dispatchers.IO) {
        if (routerAddress.isBlank()) return@withContext null
        try {
            val fn = Function(
                "getAmountsIn",
                listOf(
                    Uint256(amountOut),
                    DynamicArray(Address::class.java, path.map { Address(it) })
                ),
                listOf(object : TypeReference<DynamicArray<Uint256>>() {})
            )
            callAmounts(web3j, fn)
        } catch (e: Exception) {
            Log.w(TAG, "getAmountsIn: ${e.message}")
            null
        }
    }

    // ── Arbitrage scanning ───────────────────────────────────────────────────

    suspend fun scanArbitrageOpportunities(
        web3j: Web3j,
        tokenPairs: List<Pair<String, String>>,
        tradeAmount: BigInteger,
        minProfitBps: Int = 50
    ): List<ArbitrageOpportunity> = withContext(Dispatchers.IO) {
        // An unconfigured client yields no opportunities rather than an exception.
        if (routerAddress.isBlank() || wrappedNativeAddress.isBlank()) return@withContext emptyList()

        val opportunities = mutableListOf<ArbitrageOpportunity>()

        for ((tokenA, tokenB) in tokenPairs) {
            try {
                // The loop starts and ends at the wrapped native token, so output and tradeAmount
                // are in the same units and can be compared directly.
                val forwardPath = listOf(wrappedNativeAddress, tokenA, tokenB, wrappedNativeAddress)
                val forwardQuote = getSwapQuote(web3j, tradeAmount, forwardPath)

                if (forwardQuote != null && forwardQuote.amountOut > tradeAmount) {
                    val profit = forwardQuote.amountOut.subtract(tradeAmount)
                    // For example trade 1000 and output 1012 give profit 12, ratio 0.012 and 120
                    // bps, which passes the default 50 bps threshold.
                    val profitBps = BigDecimal(profit)
                        .divide(BigDecimal(tradeAmount), 6, RoundingMode.HALF_UP)
                        .toDouble().times(10000).toInt()

                    if (profitBps >= minProfitBps) {
                        Log.d(TAG, "Arb found: ${tokenA.takeLast(6)}-${tokenB.takeLast(6)} → ${profitBps}bps profit")
                        opportunities.add(
                            ArbitrageOpportunity(tokenA, tokenB, profitBps, tradeAmount)
                        )
                    }
                }
            } catch (e: Exception) {
                // An error on one pair is logged and skipped so the remaining pairs are still
                // scanned.
                Log.w(TAG, "Arb scan error (${tokenA.takeLast(6)}-${tokenB.takeLast(6)}): ${e.message}")
            }
        }

        // Returns a new list with the most profitable pair first.
        opportunities.sortedByDescending { it.profitBps }
    }

    // ── Liquidity info ───────────────────────────────────────────────────────

    suspend fun getLiquidityInfo(
        web3j: Web3j,
        tokenA: String,
        tokenB: String
    ): LiquidityInfo? = withContext(Dispatchers.IO) {
        // The factory is needed to look up the pair address.
        if (factoryAddress.isBlank()) return@withContext null
        try {
            val pairAddr = getPairAddress(web3j, tokenA, tokenB) ?: return@withContext null
            val reserves = getReserves(web3j, pairAddr) ?: return@withContext null
            // A failed totalSupply read becomes zero and a failed token0 read falls back to tokenA
            // instead of aborting.
            val supply = totalSupply(web3j, pairAddr) ?: BigInteger.ZERO
            val token0 = getToken0(web3j, pairAddr) ?: tokenA

            // Compared case-insensitively because the same hex address can differ only in letter
            // case; token1 is whichever input is not token0.
            val token1 = if (token0.lowercase() == tokenA.lowercase()) tokenB else tokenA

            LiquidityInfo(
                pairAddress = pairAddr,
                reserve0 = reserves.first,
                reserve1 = reserves.second,
                token0 = token0,
                token1 = token1,
                totalSupply = supply
            )
        } catch (e: Exception) {
            Log.w(TAG, "getLiquidityInfo: ${e.message}")
            null
        }
    }

    // ── Internal helpers ─────────────────────────────────────────────────────

    private fun getPairAddress(web3j: Web3j, tokenA: String, tokenB: String): String? {
        val fn = Function("getPair",
            listOf(Address(tokenA), Address(tokenB)),
            listOf(object : TypeReference<Address>() {})
        )
        val decoded = ethCall(web3j, factoryAddress, fn) ?: return null
        val addr = (decoded[0] as Address).value
        // The factory answers the zero address when no pair exists, which is reported as null.
        return if (addr != "0x0000000000000000000000000000000000000000") addr else null
    }

    private fun getReserves(web3j: Web3j, pairAddr: String): Pair<BigInteger, BigInteger>? {
        // Three outputs are declared and decoded as uint256, but only the first two reserves are
        // returned.
        val fn = Function("getReserves",
            emptyList<Type<*>>(),
            listOf(
                object : TypeReference<Uint256>() {},
                object : TypeReference<Uint256>() {},
                object : TypeReference<Uint256>() {}
            )
        )
        val decoded = ethCall(web3j, pairAddr, fn) ?: return null
        return Pair((decoded[0] as Uint256).value, (decoded[1] as Uint256).value)
    }

    private fun totalSupply(web3j: Web3j, pairAddr: String): BigInteger? {
        val fn = Function("totalSupply",
            emptyList(),
            listOf(object : TypeReference<Uint256>() {})
        )
        val decoded = ethCall(web3j, pairAddr, fn) ?: return null
        return (decoded[0] as Uint256).value
    }

    private fun getToken0(web3j: Web3j, pairAddr: String): String? {
        val fn = Function("token0",
            emptyList(),
            listOf(object : TypeReference<Address>() {})
        )
        val decoded = ethCall(web3j, pairAddr, fn) ?: return null
        return (decoded[0] as Address).value
    }

    /**
     * Unlike ethCall, network errors propagate as IOException, so both callers wrap it in
     * try/catch.
     */
    @Throws(IOException::class)
    private fun callAmounts(web3j: Web3j, fn: Function): List<BigInteger>? {
        val data = FunctionEncoder.encode(fn)
        val response = web3j.ethCall(
            Transaction.createEthCallTransaction(null, routerAddress, data),
            DefaultBlockParameterName.LATEST
        ).send()

        // An error response or empty return data "0x" is treated as no result.
        if (response.hasError() || response.value == "0x") return null

        val decoded = FunctionReturnDecoder.decode(response.value, fn.outputParameters)
        if (decoded.isEmpty()) return null

        // The unchecked cast holds because both callers declare a single DynamicArray<Uint256>
        // output.
        val arr = decoded[0] as DynamicArray<Uint256>
        return arr.value.map { it.value }
    }

    /**
     * Swallows every exception and returns null, so the pair and factory readers never throw from
     * the call itself.
     */
    private fun ethCall(web3j: Web3j, contract: String, fn: Function): List<Type<*>>? {
        return try {
            val data = FunctionEncoder.encode(fn)
            val response = web3j.ethCall(
                Transaction.createEthCallTransaction(null, contract, data),
                DefaultBlockParameterName.LATEST
            ).send()
            if (response.hasError() || response.value == "0x") null
            else FunctionReturnDecoder.decode(response.value, fn.outputParameters)
        } catch (_: Exception) { null }
    }

    /**
     * Integer division rounds down; 1999 at 50 bps gives 1999 × 9950 / 10000 = 1989.
     */
    private fun applySlippage(amount: BigInteger): BigInteger =
        amount.multiply(BigInteger.valueOf(10000 - slippageBps.toLong()))
            .divide(BigInteger.valueOf(10000))

    /**
     * Uses wall-clock seconds, so a swap mined more than deadlineSeconds after this call is
     * rejected against that deadline.
     */
    private fun deadline(): BigInteger =
        BigInteger.valueOf(System.currentTimeMillis() / 1000 + deadlineSeconds)
}
