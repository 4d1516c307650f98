package org.callavia.phoneos.defi

import android.util.Log
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.callavia.phoneos.wallet.TransactionSigner
import org.web3j.abi.FunctionEncoder
import org.web3j.abi.FunctionReturnDecoder
import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.Bool
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.crypto.Credentials
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.DefaultBlockParameterName
import org.web3j.protocol.core.methods.request.Transaction

/**
 * LiquidityManager — Provide and remove liquidity on ProSwap Router.
 *
 * Supports:
 * - addLiquidity(tokenA, tokenB, amountA, amountB)
 * - addLiquidityWithProbe(token, tokenAmount, probeAmount) — native PROBE + token
 * - removeLiquidity(tokenA, tokenB, lpAmount)
 * - removeLiquidityWithProbe(token, lpAmount) — token + native PROBE
 * - approveLpToken(lpTokenAddress, amount) for LP token approval
 * - getLpBalance(pairAddress, userAddress) via balanceOf
 * - getPosition(tokenA, tokenB, userAddress) for LP position info
 * - estimateImpermanentLoss(entryPrice, currentPrice)
 */
@Singleton
class LiquidityManager @Inject constructor(
    private val proSwapClient: ProSwapClient,
    private val transactionSigner: TransactionSigner
) {

    companion object {
        private const val TAG = "LiquidityManager"
        val ADD_LIQ_GAS_LIMIT: BigInteger = BigInteger.valueOf(250000)
        val REMOVE_LIQ_GAS_LIMIT: BigInteger = BigInteger.valueOf(200000)
        val APPROVE_GAS_LIMIT: BigInteger = BigInteger.valueOf(60000)
    }

    data class AddLiquidityResult(
        val txResult: TransactionSigner.TxResult,
        val estimatedLpMinted: BigInteger
    )

    data class LpPosition(
        val pairAddress: String,
        val tokenA: String,
        val tokenB: String,
        val lpBalance: BigInteger,
        val underlyingA: BigInteger,
        val underlyingB: BigInteger,
        val shareOfPool: Double
    )

    private val MAX_UINT256 = BigInteger.valueOf(2).pow(256).subtract(BigInteger.ONE)

    // ─── Add Liquidity (token + token) ──────────────────────────────────

    /**
     * Add liquidity to a token-token pool.
     * Both token amounts are desired; the router may adjust to optimal ratio.
     */
    suspend fun addLiquidity(
        web3j: Web3j,
        credentials: Credentials,
        tokenA: String,
        tokenB: String,
        amountADesired: BigInteger,
        amountBDesired: BigInteger,
        slippageBps: Int = proSwapClient.slippageBps,
        chainId: Long = 8004L
    ): AddLiquidityResult = withContext(Dispatchers.IO) {
        val router = proSwapClient.routerAddress
        require(router.isNotBlank()) { "Router address not configured" }

        val amountAMin = applySlippage(amountADesired, slippageBps)
        val amountBMin = applySlippage(amountBDesired, slippageBps)
        val dl = deadline()

        Log.d(TAG, "addLiquidity($tokenA/$tokenB): A=$amountADesired, B=$amountBDesired")

        val function = Function(
            "addLiquidity",
            listOf(
                Address(tokenA),
                Address(tokenB),
                Uint256(amountADesired),
                Uint256(amountBDesired),
                Uint256(amountAMin),
                Uint256(amountBMin),
                Address(credentials.address),
                Uint256(dl)
            ),
            listOf(
                object : TypeReference<Uint256>() {},
                object : TypeReference<Uint256>() {},
                object : TypeReference<Uint256>() {}
            )
        )

        val txResult = transactionSigner.callContract(
            web3j, credentials, function, router, gasLimit = ADD_LIQ_GAS_LIMIT, chainId = chainId
        )

        // Estimate LP minted (rough: deposit's share of reserve0 applied to total supply)
        val info = proSwapClient.getLiquidityInfo(web3j, tokenA, tokenB)
        val estimatedLp = if (info != null && info.totalSupply > BigInteger.ZERO) {
            val share = BigDecimal(amountADesired)
                .divide(BigDecimal(info.reserve0).add(BigDecimal(amountADesired)), 18, RoundingMode.HALF_UP)
            BigDecimal(info.totalSupply).times(share).toBigInteger()
        } else {
            BigInteger.ZERO // Unknown for initial liquidity
        }

        AddLiquidityResult(txResult, estimatedLp)
    }

    // ─── Add Liquidity PROBE (native + token) ───────────────────────────

    /**
     * Add liquidity using native PROBE + an ERC-20 token.
     * The PROBE value is sent with the transaction.
     */
    suspend fun addLiquidityWithProbe(
        web3j: Web3j,
        credentials: Credentials,
        token: String,
        tokenAmountDesired: BigInteger,
        probeAmountWei: BigInteger,
        slippageBps: Int = proSwapClient.slippageBps,
        chainId: Long = 8004L
    ): AddLiquidityResult = withContext(Dispatchers.IO) {
        val router = proSwapClient.routerAddress
        require(router.isNotBlank()) { "Router address not configured" }

        val amountTokenMin = applySlippage(tokenAmountDesired, slippageBps)
        val amountEthMin = applySlippage(probeAmountWei, slippageBps)

        Log.d(TAG, "addLiquidityPROBE: token=$token, tokenAmt=$tokenAmountDesired, probe=$probeAmountWei")

        val function = Function(
            "addLiquidityETH",
            listOf(
                Address(token),
                Uint256(tokenAmountDesired),
                Uint256(amountTokenMin),
                Uint256(amountEthMin),
                Address(credentials.address),
                Uint256(deadline())
            ),
            listOf(
                object : TypeReference<Uint256>() {},
                object : TypeReference<Uint256>() {},
                object : TypeReference<Uint256>() {}
            )
        )

        val txResult = transactionSigner.callContract(
            web3j, credentials, function, router,
            valueWei = probeAmountWei,
            gasLimit = ADD_LIQ_GAS_LIMIT,
            chainId = chainId
        )

        AddLiquidityResult(txResult, BigInteger.ZERO)
    }

    // ─── Remove Liquidity ───────────────────────────────────────────────

    /**
     * Remove liquidity from a token-token pool.
     */
    suspend fun removeLiquidity(
        web3j: Web3j,
        credentials: Credentials,
        tokenA: String,
        tokenB: String,
        lpAmount: BigInteger,
        slippageBps: Int = proSwapClient.slippageBps,
        chainId: Long = 8004L
    ): TransactionSigner.TxResult = withContext(Dispatchers.IO) {
        val router = proSwapClient.routerAddress
        require(router.isNotBlank()) { "Router address not configured" }

        val (minAmountA, minAmountB) = minAmountsOut(web3j, tokenA, tokenB, lpAmount, slippageBps)

        Log.d(TAG, "removeLiquidity($tokenA/$tokenB): lp=$lpAmount, minA=$minAmountA, minB=$minAmountB")

        val function = Function(
            "removeLiquidity",
            listOf(
                Address(tokenA),
                Address(tokenB),
                Uint256(lpAmount),
                Uint256(minAmountA),
                Uint256(minAmountB),
                Address(credentials.address),
                Uint256(deadline())
            ),
            listOf(
                object : TypeReference<Uint256>() {},
                object : TypeReference<Uint256>() {}
            )
        )

        transactionSigner.callContract(
            web3j, credentials, function, router,
            gasLimit = REMOVE_LIQ_GAS_LIMIT,
            chainId = chainId
        )
    }

    // ─── Remove Liquidity PROBE ─────────────────────────────────────────

    /**
     * Remove liquidity from a token + PROBE pool.
     */
    suspend fun removeLiquidityWithProbe(
        web3j: Web3j,
        credentials: Credentials,
        token: String,
        lpAmount: BigInteger,
        slippageBps: Int = proSwapClient.slippageBps,
        chainId: Long = 8004L
    ): TransactionSigner.TxResult = withContext(Dispatchers.IO) {
        val router = proSwapClient.routerAddress
        require(router.isNotBlank()) { "Router address not configured" }

        val (amountTokenMin, amountEthMin) = minAmountsOut(web3j, token, proSwapClient.wrappedNativeAddress, lpAmount, slippageBps)

        Log.d(TAG, "removeLiquidityPROBE: token=$token, lp=$lpAmount, minToken=$amountTokenMin, minEth=$amountEthMin")

        val function = Function(
            "removeLiquidityETH",
            listOf(
                Address(token),
                Uint256(lpAmount),
                Uint256(amountTokenMin),
                Uint256(amountEthMin),
                Address(credentials.address),
                Uint256(deadline())
            ),
            listOf(
                object : TypeReference<Uint256>() {},
                object : TypeReference<Uint256>() {}
            )
        )

        transactionSigner.callContract(
            web3j, credentials, function, router,
            gasLimit = REMOVE_LIQ_GAS_LIMIT,
            chainId = chainId
        )
    }

    // ─── Approve Token ──────────────────────────────────────────────────

    /**
     * Approve the router to spend tokens.
     * @param web3j Connected Web3j instance
     * @param credentials User credentials
     * @param tokenAddress Token contract to approve
     * @param amount Amount to approve
     * @param chainId Chain ID
     * @return TxResult of the approval transaction
     */
    suspend fun approveToken(
        web3j: Web3j,
        credentials: Credentials,
        tokenAddress: String,
        amount: BigInteger,
        chainId: Long = 8004L
    ): TransactionSigner.TxResult = withContext(Dispatchers.IO) {
        val router = proSwapClient.routerAddress
        require(router.isNotBlank()) { "Router address not configured" }

        val function = Function(
            "approve",
            listOf(
                Address(router),
                Uint256(amount)
            ),
            listOf(object : TypeReference<Bool>() {})
        )

        transactionSigner.callContract(
            web3j, credentials, function, tokenAddress,
            gasLimit = APPROVE_GAS_LIMIT,
            chainId = chainId
        )
    }

    /**
     * Approve LP token for router spending.
     * LP tokens are ERC-20 tokens with a pair address.
     */
    suspend fun approveLpToken(
        web3j: Web3j,
        credentials: Credentials,
        lpTokenAddress: String,
        amount: BigInteger,
        chainId: Long = 8004L
    ): TransactionSigner.TxResult {
        return approveToken(web3j, credentials, lpTokenAddress, amount, chainId)
    }

    // ─── Query LP Balance ───────────────────────────────────────────────

    /**
     * Read LP token balance for a given user and pair address (read-only).
     */
    suspend fun getLpBalance(
        web3j: Web3j,
        pairAddress: String,
        userAddress: String
    ): BigInteger = withContext(Dispatchers.IO) {
        try {
            val function = Function(
                "balanceOf",
                listOf(Address(userAddress)),
                listOf(object : TypeReference<Uint256>() {})
            )
            val encoded = FunctionEncoder.encode(function)
            val response = web3j.ethCall(
                Transaction.createEthCallTransaction(null, pairAddress, encoded),
                DefaultBlockParameterName.LATEST
            ).send()

            if (response.hasError() || response.value == "0x") {
                BigInteger.ZERO
            } else {
                val decoded = FunctionReturnDecoder.decode(response.value, function.outputParameters)
                (decoded[0] as Uint256).value
            }
        } catch (e: Exception) {
            BigInteger.ZERO
        }
    }

    // ─── Get Position ───────────────────────────────────────────────────

    /**
     * Get LP position details for a user in a given pool.
     */
    suspend fun getPosition(
        web3j: Web3j,
        tokenA: String,
        tokenB: String,
        userAddress: String
    ): LpPosition? = withContext(Dispatchers.IO) {
        try {
            val info = proSwapClient.getLiquidityInfo(web3j, tokenA, tokenB) ?: return@withContext null
            val lpBalance = getLpBalance(web3j, info.pairAddress, userAddress)

            if (lpBalance == BigInteger.ZERO || info.totalSupply == BigInteger.ZERO) {
                return@withContext LpPosition(
                    pairAddress = info.pairAddress,
                    tokenA = tokenA,
                    tokenB = tokenB,
                    lpBalance = BigInteger.ZERO,
                    underlyingA = BigInteger.ZERO,
                    underlyingB = BigInteger.ZERO,
                    shareOfPool = 0.0
                )
            }

            val share = BigDecimal(lpBalance)
                .divide(BigDecimal(info.totalSupply), 18, RoundingMode.HALF_UP)
            val (reserveA, reserveB) = info.reservesFor(tokenA)
            val underlyingA = BigDecimal(reserveA).times(share).toBigInteger()
            val underlyingB = BigDecimal(reserveB).times(share).toBigInteger()

            LpPosition(
                pairAddress = info.pairAddress,
                tokenA = tokenA,
                tokenB = tokenB,
                lpBalance = lpBalance,
                underlyingA = underlyingA,
                underlyingB = underlyingB,
                shareOfPool = share.toDouble()
            )
        } catch (e: Exception) {
            Log.w(TAG, "getPosition: ${e.message}")
            null
        }
    }

    // ─── Impermanent Loss Estimation ────────────────────────────────────

    /**
     * Estimate impermanent loss given entry price ratio and current price ratio.
     *
     * Formula: IL = 2 * sqrt(k) / (1 + k) - 1
     * where k = currentPriceRatio / entryPriceRatio
     *
     * @param entryPriceRatio Price of token0 relative to token1 at entry
     * @param currentPriceRatio Current price of token0 relative to token1
     * @return Impermanent loss as a percentage (e.g., -5.72 for 5.72% loss)
     */
    fun estimateImpermanentLoss(
        entryPriceRatio: Double,
        currentPriceRatio: Double
    ): Double {
        if (entryPriceRatio <= 0.0) return 0.0

        val k = currentPriceRatio / entryPriceRatio
        val sqrtK = sqrt(k)
        val il = 2.0 * sqrtK / (1.0 + k) - 1.0
        return il * 100.0 // Convert to percentage
    }

    // ─── Helpers ────────────────────────────────────────────────────────

    /**
     * Minimum outputs of [tokenA] and [tokenB] for burning [lpAmount]: its share of each reserve at the
     * pool's current ratio, less [slippageBps]. Zero when the pool can't be read.
     */
    private suspend fun minAmountsOut(
        web3j: Web3j,
        tokenA: String,
        tokenB: String,
        lpAmount: BigInteger,
        slippageBps: Int
    ): Pair<BigInteger, BigInteger> {
        val info = proSwapClient.getLiquidityInfo(web3j, tokenA, tokenB)
        if (info == null || info.totalSupply <= BigInteger.ZERO) return BigInteger.ZERO to BigInteger.ZERO
        val share = BigDecimal(lpAmount).divide(BigDecimal(info.totalSupply), 18, RoundingMode.HALF_UP)
        val (reserveA, reserveB) = info.reservesFor(tokenA)
        val estimatedA = BigDecimal(reserveA).times(share).toBigInteger()
        val estimatedB = BigDecimal(reserveB).times(share).toBigInteger()
        return applySlippage(estimatedA, slippageBps) to applySlippage(estimatedB, slippageBps)
    }

    /** The reserves with [token]'s first: reserve0 is the pair's token0, which need not be [token]. */
    private fun ProSwapClient.LiquidityInfo.reservesFor(token: String): Pair<BigInteger, BigInteger> =
        if (token0.equals(token, ignoreCase = true)) reserve0 to reserve1 else reserve1 to reserve0

    private fun applySlippage(amount: BigInteger, slippageBps: Int): BigInteger {
        return amount.multiply(BigInteger.valueOf(10000L - slippageBps.toLong()))
            .divide(BigInteger.valueOf(10000L))
    }

    private fun deadline(): BigInteger {
        return BigInteger.valueOf(System.currentTimeMillis() / 1000 + proSwapClient.deadlineSeconds)
    }

    private operator fun BigDecimal.times(other: BigDecimal): BigDecimal = this.multiply(other)
}
