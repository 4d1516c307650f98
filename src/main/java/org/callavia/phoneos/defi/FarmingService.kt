/*
 * Builds ABI-encoded calls to a farming contract and a token contract, and either sends them as
 * signed transactions or runs them as read-only eth_call queries. The write methods check
 * masterChefAddress, wrap their arguments in a web3j Function and pass it to
 * TransactionSigner.callContract with a fixed gas limit; harvest reuses deposit with a zero
 * amount. The read methods go through the private ethCall helper, or an inline copy aimed at
 * pstTokenAddress for the balance, and decode results by position. On failure a read returns zero,
 * an empty record or null. Both address fields are mutable and start blank, so they must be set
 * before any call does useful work.
 */
package org.callavia.phoneos.defi

import android.util.Log
import java.math.BigInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.callavia.phoneos.wallet.TransactionSigner
import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.Bool
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.Type
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.crypto.Credentials
import org.web3j.protocol.Web3j

/**
 * Service for DeFi yield farming operations via the MasterChef contract.
 *
 * Handles deposit, withdraw, harvest, and query operations
 * on the MasterChef farming contract.
 */
@Singleton
class FarmingService @Inject constructor(
    private val transactionSigner: TransactionSigner
) {
    /**
     * Gas limits are fixed per call kind rather than estimated: deposit and withdraw both use
     * 200,000, while approveLP passes its own inline 60,000.
     */
    companion object {
        private const val TAG = "FarmingService"

        /** Default gas limit for deposits. */
        val DEPOSIT_GAS_LIMIT: BigInteger = BigInteger.valueOf(200_000L)

        /** Default gas limit for withdrawals. */
        val WITHDRAW_GAS_LIMIT: BigInteger = BigInteger.valueOf(200_000L)

    }

    /** MasterChef contract address. */
    var masterChefAddress: String = ""

    /** PST token address. */
    var pstTokenAddress: String = ""

    /** Maximum uint256 value. */
    private val MAX_UINT256: BigInteger =
        BigInteger.valueOf(2).pow(256).subtract(BigInteger.ONE)

    // ========================================================================
    // Write Operations (MasterChef)
    // ========================================================================

    /**
     * Deposit LP tokens into a farming pool.
     *
     * Before depositing, the caller should ensure the user has approved the MasterChef contract
     * to transfer their LP tokens (call approveLP first if needed).
     *
     * @return the TxResult of the transaction.
     */
    suspend fun deposit(
        web3j: Web3j,
        credentials: Credentials,
        poolId: Int,
        amount: BigInteger,
        chainId: Long = 8004L
    ): TransactionSigner.TxResult = withContext(Dispatchers.IO) {
        // Throws IllegalArgumentException before any encoding or signing while the address is
        // still blank, unlike the read methods, which return a default instead.
        require(masterChefAddress.isNotBlank()) { "MasterChef address not set" }

        // Only the pool and amount are logged; credentials and addresses stay out of the log.
        Log.d(TAG, "deposit(pool=$poolId, amount=$amount)")

        // Encodes deposit(uint256,uint256) with the pool id first and the amount second, and
        // declares no outputs. The Int pool id is widened to Long before being wrapped.
        val function = Function(
            "deposit",
            listOf(
                Uint256(poolId.toLong()),
                Uint256(amount)
            ),
            emptyList()
        )

        // The withContext block evaluates to this call, so whatever TxResult the signer produces
        // is returned to the caller unchanged.
        transactionSigner.callContract(
            web3j = web3j,
            credentials = credentials,
            function = function,
            contractAddress = masterChefAddress,
            gasLimit = DEPOSIT_GAS_LIMIT,
            chainId = chainId
        )
    }

    /**
     * Withdraw LP tokens from a farming pool.
     *
     * @return the TxResult of the transaction.
     */
    suspend fun withdraw(
        web3j: Web3j,
        credentials: Credentials,
        poolId: Int,
        amount: BigInteger,
        chainId: Long = 8004L
    ): TransactionSigner.TxResult = withContext(Dispatchers.IO) {
        // Same blank-address guard as deposit, so a withdraw can't be signed against an empty
        // contract address.
        require(masterChefAddress.isNotBlank()) { "MasterChef address not set" }

        Log.d(TAG, "withdraw(pool=$poolId, amount=$amount)")

        // Identical argument layout to deposit; only the method name and the gas constant differ.
        val function = Function(
            "withdraw",
            listOf(
                Uint256(poolId.toLong()),
                Uint256(amount)
            ),
            emptyList()
        )

        // WITHDRAW_GAS_LIMIT is used here, currently equal to the deposit limit of 200,000.
        transactionSigner.callContract(
            web3j = web3j,
            credentials = credentials,
            function = function,
            contractAddress = masterChefAddress,
            gasLimit = WITHDRAW_GAS_LIMIT,
            chainId = chainId
        )
    }

    /**
     * Harvest pending PST rewards from a pool without withdrawing.
     *
     * This is implemented via a zero-amount deposit.
     */
    suspend fun harvest(
        web3j: Web3j,
        credentials: Credentials,
        poolId: Int,
        chainId: Long = 8004L
    ): TransactionSigner.TxResult {
        // Harvest is a zero-amount deposit to claim pending rewards.
        return deposit(web3j, credentials, poolId, BigInteger.ZERO, chainId)
    }

    /**
     * Approve the MasterChef contract to spend LP tokens on behalf of the user.
     */
    suspend fun approveLP(
        web3j: Web3j,
        credentials: Credentials,
        lpTokenAddress: String,
        amount: BigInteger,
        chainId: Long = 8004L
    ): TransactionSigner.TxResult = withContext(Dispatchers.IO) {
        // Only the spender address is checked. lpTokenAddress, the contract that receives the
        // transaction, is taken as given.
        require(masterChefAddress.isNotBlank()) { "MasterChef address not set" }

        // ERC-20 approve(address,uint256) with MasterChef as spender and the caller's amount as
        // allowance. The Bool output only describes the ABI; this method returns the signer's
        // TxResult, not the boolean.
        val function = Function(
            "approve",
            listOf(
                Address(masterChefAddress),
                Uint256(amount)
            ),
            listOf(
                object : TypeReference<Bool>() {}
            )
        )

        // The transaction is sent to the LP token contract, not to MasterChef, which is why
        // deposit's precondition is an earlier approveLP call.
        transactionSigner.callContract(
            web3j = web3j,
            credentials = credentials,
            function = function,
            contractAddress = lpTokenAddress,
            gasLimit = BigInteger.valueOf(60_000L),
            chainId = chainId
        )
    }

    // ========================================================================
    // Query Operations
    // ========================================================================

    /**
     * Get the pending (unclaimed) PST rewards for a user in a specific pool.
     *
     * Wraps: MasterChef.pendingPST(poolId, userAddress)
     */
    suspend fun getPendingReward(
        web3j: Web3j,
        poolId: Int,
        userAddress: String
    ): BigInteger = withContext(Dispatchers.IO) {
        // An unset address yields zero without any network call, which a caller can't distinguish
        // from a genuine zero reward.
        if (masterChefAddress.isBlank()) return@withContext BigInteger.ZERO

        // Any exception inside, such as an invalid userAddress string rejected by Address or a
        // cast failure on the result, ends as a logged zero.
        try {
            val function = Function(
                "pendingPST",
                listOf(
                    Uint256(poolId.toLong()),
                    Address(userAddress)
                ),
                listOf(object : TypeReference<Uint256>() {})
            )

            // A null from ethCall (RPC error, empty "0x" reply or swallowed exception) also gives
            // zero. Otherwise the first decoded word is the reward.
            val results = ethCall(web3j, function) ?: return@withContext BigInteger.ZERO
            (results[0] as Uint256).value
        } catch (e: Exception) {
            Log.w(TAG, "getPendingReward(pool=$poolId): ${e.message}")
            BigInteger.ZERO
        }
    }

    /**
     * Get detailed stake info for a user in a pool.
     *
     * Wraps: MasterChef.userInfo(poolId, userAddress)
     */
    suspend fun getUserStakeInfo(
        web3j: Web3j,
        poolId: Int,
        userAddress: String
    ): UserStakeInfo = withContext(Dispatchers.IO) {
        // Default record returned on every failure path. It keeps the requested poolId so the
        // caller can still match it to its pool.
        val empty = UserStakeInfo(
            poolId = poolId,
            stakedAmount = BigInteger.ZERO,
            rewardDebt = BigInteger.ZERO,
            pendingReward = BigInteger.ZERO
        )

        if (masterChefAddress.isBlank()) return@withContext empty

        try {
            val function = Function(
                "userInfo",
                listOf(
                    Uint256(poolId.toLong()),
                    Address(userAddress)
                ),
                listOf(
                    object : TypeReference<Uint256>() {},   // uint256 stakedAmount
                    object : TypeReference<Uint256>() {}    // uint256 rewardDebt
                )
            )

            // userInfo is decoded by position: word 0 is the staked amount, word 1 the reward
            // debt. Fewer decoded words make the index throw, which lands in the catch and returns
            // empty.
            val results = ethCall(web3j, function) ?: return@withContext empty
            val stakedAmount = (results[0] as Uint256).value
            val rewardDebt = (results[1] as Uint256).value

            // Also get pending reward
            val pendingReward = getPendingReward(web3j, poolId, userAddress)

            // pendingReward comes from a second eth_call made after userInfo, so the two reads may
            // see different latest blocks. If only that second query fails, the record still
            // carries the stake with a zero reward.
            UserStakeInfo(
                poolId = poolId,
                stakedAmount = stakedAmount,
                rewardDebt = rewardDebt,
                pendingReward = pendingReward
            )
        } catch (e: Exception) {
            Log.w(TAG, "getUserStakeInfo(pool=$poolId): ${e.message}")
            empty
        }
    }

    /**
     * Get pool info for a specific pool.
     *
     * Wraps: MasterChef.poolInfo(poolId)
     */
    suspend fun getPoolInfo(
        web3j: Web3j,
        poolId: Int
    ): PoolInfo? = withContext(Dispatchers.IO) {
        // Returns null rather than a zeroed record, so callers can tell an unknown pool from a
        // real one.
        if (masterChefAddress.isBlank()) return@withContext null

        try {
            val function = Function(
                "poolInfo",
                listOf(Uint256(poolId.toLong())),
                listOf(
                    object : TypeReference<Address>() {},   // address lpToken
                    object : TypeReference<Uint256>() {},   // uint256 allocPoint
                    object : TypeReference<Uint256>() {},   // uint256 lastRewardBlock
                    object : TypeReference<Uint256>() {}    // uint256 accPstPerShare
                )
            )

            val results = ethCall(web3j, function) ?: return@withContext null
            // Fields are read in the order declared above: address, then three uint256 words. For
            // example, results [lp, 40, 1000, 5e12] give allocPoint 40 and lastRewardBlock 1000.
            PoolInfo(
                poolId = poolId,
                lpToken = (results[0] as Address).value,
                allocPoint = (results[1] as Uint256).value,
                lastRewardBlock = (results[2] as Uint256).value,
                accPstPerShare = (results[3] as Uint256).value
            )
        } catch (e: Exception) {
            Log.w(TAG, "getPoolInfo(pool=$poolId): ${e.message}")
            null
        }
    }

    /**
     * Get total number of farming pools from MasterChef.
     *
     * Wraps: MasterChef.poolLength()
     */
    suspend fun getPoolCount(web3j: Web3j): Int = withContext(Dispatchers.IO) {
        // Zero here also covers an unset address, so a loop over pools runs no iterations.
        if (masterChefAddress.isBlank()) return@withContext 0

        try {
            val function = Function(
                "poolLength",
                emptyList(),
                listOf(object : TypeReference<Uint256>() {})
            )

            // BigInteger.toInt keeps only the low 32 bits of the returned count.
            val results = ethCall(web3j, function) ?: return@withContext 0
            (results[0] as Uint256).value.toInt()
        } catch (e: Exception) {
            // Unlike the other queries, this failure path logs nothing.
            0
        }
    }

    /**
     * Get the user's PST token balance.
     */
    suspend fun getPstBalance(
        web3j: Web3j,
        address: String
    ): BigInteger = withContext(Dispatchers.IO) {
        // Guarded by the token address rather than the MasterChef address, since this query goes
        // to the token contract.
        if (pstTokenAddress.isBlank()) return@withContext BigInteger.ZERO

        try {
            val function = Function(
                "balanceOf",
                listOf(Address(address)),
                listOf(object : TypeReference<Uint256>() {})
            )

            // Repeats the ethCall helper inline because that helper always targets
            // masterChefAddress. Here the call goes to pstTokenAddress with a null sender, at the
            // latest block.
            val encodedFunction = org.web3j.abi.FunctionEncoder.encode(function)
            val response = web3j.ethCall(
                org.web3j.protocol.core.methods.request.Transaction.createEthCallTransaction(
                    null, pstTokenAddress, encodedFunction
                ),
                org.web3j.protocol.core.DefaultBlockParameterName.LATEST
            ).send()

            // An RPC error or an empty "0x" reply, as returned for an address without contract
            // code, counts as a zero balance.
            if (response.hasError() || response.value == "0x") return@withContext BigInteger.ZERO

            val decoded = org.web3j.abi.FunctionReturnDecoder.decode(
                response.value, function.outputParameters
            )
            (decoded[0] as Uint256).value
        } catch (e: Exception) {
            // Any exception, including a network failure from send, is reported as a zero balance
            // without logging.
            BigInteger.ZERO
        }
    }

    // ========================================================================
    // Internal Helpers
    // ========================================================================

    /**
     * Execute a read-only eth_call against the MasterChef contract.
     */
    private fun ethCall(web3j: Web3j, function: Function): List<Type<*>>? {
        // Shared read path for every MasterChef query. It returns the decoded outputs in the order
        // of function.outputParameters, or null, so callers only ever need to index and cast.
        return try {
            val encodedFunction = org.web3j.abi.FunctionEncoder.encode(function)
            val response = web3j.ethCall(
                org.web3j.protocol.core.methods.request.Transaction.createEthCallTransaction(
                    null, masterChefAddress, encodedFunction
                ),
                org.web3j.protocol.core.DefaultBlockParameterName.LATEST
            ).send()

            // Null, not an empty list, marks a failed or empty reply, letting callers use the
            // elvis operator to return their own default.
            if (response.hasError() || response.value == "0x") return null

            org.web3j.abi.FunctionReturnDecoder.decode(response.value, function.outputParameters)
        } catch (e: Exception) {
            // Network and encoding exceptions are swallowed here. The callers' own catch blocks
            // therefore see only index and cast errors from reading the decoded list.
            null
        }
    }

    // ========================================================================
    // Data Classes
    // ========================================================================

    /** MasterChef pool state for a single pool. */
    data class PoolInfo(
        val poolId: Int,
        val lpToken: String,
        val allocPoint: BigInteger,
        val lastRewardBlock: BigInteger,
        val accPstPerShare: BigInteger
    )

    /** A user's stake and rewards in a single pool. */
    data class UserStakeInfo(
        val poolId: Int,
        val stakedAmount: BigInteger,
        val rewardDebt: BigInteger,
        val pendingReward: BigInteger
    )

}
