package org.callavia.phoneos.blockchain.data

import java.math.BigDecimal
import java.math.BigInteger

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import org.callavia.phoneos.blockchain.domain.model.AgentInfo
import org.callavia.phoneos.blockchain.domain.model.EpochInfo
import org.callavia.phoneos.blockchain.domain.model.PoBScore
import org.callavia.phoneos.blockchain.domain.model.TransactionResult
import org.callavia.phoneos.blockchain.domain.model.TransactionStatus
import org.callavia.phoneos.blockchain.domain.model.WalletBalance
import org.callavia.phoneos.wallet.Web3jRegistry
import org.web3j.abi.FunctionEncoder
import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.Utf8String
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.crypto.Credentials
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.TransactionEncoder
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.DefaultBlockParameterName
import org.web3j.protocol.core.methods.request.Transaction
import org.web3j.utils.Convert
import org.web3j.utils.Numeric

/**
 * Core Web3 repository for interacting with the chain.
 *
 * Wraps Web3j and Contract interactions into clean, coroutine-based
 * functions. All blocking Web3j calls are dispatched onto [Dispatchers.IO]
 * to keep the UI thread free.
 */
@Singleton
class Web3Repository @Inject constructor(
    private val web3jRegistry: Web3jRegistry
) {
    private var connected: Boolean = false
    private var web3j: Web3j? = null
    private var currentRpcUrl = "https://rpc.chain.example/testnet-rpc"

    // ──────────────────────────────────────────────────────────────────────
    // Connection
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Connect to the RPC endpoint.
     *
     * @param rpcUrl Override the default RPC URL.
     * @return true if the connection was established successfully.
     */
    fun connect(rpcUrl: String = "https://rpc.chain.example/testnet-rpc"): Boolean {
        // Any exception while creating the client or fetching the client version makes connect
        // return false. The version string itself is not checked.
        return try {
            currentRpcUrl = rpcUrl
            // currentRpcUrl is updated before the connectivity check, so it holds the last URL
            // tried even when the check fails.
            web3j = web3jRegistry.forRpcUrl(rpcUrl)
            // Verify connectivity by fetching the client version
            web3j?.web3ClientVersion()?.send()
            connected = true
            true
        } catch (e: Exception) {
            connected = false
            false
        }
    }

    /**
     * Disconnect from the current RPC endpoint and release resources.
     */
    fun disconnect() {
        web3j = null
        // After this, every chain call throws IllegalStateException via requireWeb3 until connect
        // is called again.
        connected = false
    }

    fun isConnected(): Boolean = connected

    /**
     * This throws whenever no client is held: before the first connect or after disconnect.
     */
    private fun requireWeb3(): Web3j =
        web3j ?: throw IllegalStateException(
            "Web3j not connected. Call connect() first."
        )

    // ──────────────────────────────────────────────────────────────────────
    // Wallet Balance
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Fetch the PROBE balance for the given address.
     *
     * @param address Ethereum-compatible address (0x-prefixed).
     * @return [WalletBalance] containing the balance in wei and PROBE units.
     */
    suspend fun getBalance(address: String): WalletBalance =
        withContext(Dispatchers.IO) {
            val w3j = requireWeb3()
            val balanceWei = w3j.ethGetBalance(
                address,
                DefaultBlockParameterName.LATEST
            ).send().balance

            // Convert.Unit.ETHER scales by 10^18, so 1500000000000000000 wei becomes 1.5 PROBE.
            val balanceProbe = Convert.fromWei(
                BigDecimal(balanceWei),
                Convert.Unit.ETHER
            )

            // Also fetch pending PoB rewards from the staking contract
            val pendingRewards = getPendingRewards(address)

            // pendingRewards is already in PROBE units, converted from wei by getPendingRewards.
            WalletBalance(
                address = address,
                balanceWei = balanceWei,
                balanceProbe = balanceProbe,
                pendingRewards = pendingRewards
            )
        }

    /**
     * Fetch the current block number.
     *
     * @return The latest block number as a [BigInteger].
     */
    suspend fun getBlockNumber(): BigInteger =
        withContext(Dispatchers.IO) {
            requireWeb3().ethBlockNumber().send().blockNumber
        }

    /**
     * Fetch the chain ID.
     *
     * @return The chain ID as a [Long].
     */
    suspend fun getChainId(): Long =
        withContext(Dispatchers.IO) {
            // Converts the chain ID to Long. The signing code elsewhere in this class uses a fixed
            // chain ID rather than this value.
            requireWeb3().ethChainId().send().chainId.toLong()
        }

    // ──────────────────────────────────────────────────────────────────────
    // Epoch Management
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Fetch the current epoch information from the chain.
     *
     * Calculates epoch details based on the block number and the known
     * epoch length of 500 blocks.
     *
     * @return [EpochInfo] with current epoch progress.
     */
    suspend fun getCurrentEpoch(): EpochInfo =
        withContext(Dispatchers.IO) {
            val blockNumber = getBlockNumber()
            val epochLength = 500L
            // Epochs are fixed 500-block windows. Block 1234 is in epoch 2, which starts at 1000
            // and ends at 1499, with 234 blocks in and 265 remaining.
            val currentEpoch = blockNumber.toLong() / epochLength

            val startBlock = BigInteger.valueOf(currentEpoch * epochLength)
            // endBlock is inclusive: one block before the next epoch's startBlock.
            val endBlock = BigInteger.valueOf((currentEpoch + 1) * epochLength - 1)
            val blocksIntoEpoch = blockNumber.toLong() - startBlock.toLong()
            val blocksRemaining = endBlock.toLong() - blockNumber.toLong()
            // progress ranges from 0.0 at the first block of an epoch to 0.998 at the last (499 /
            // 500), so it never reaches 1.0.
            val progress = blocksIntoEpoch.toFloat() / epochLength.toFloat()

            EpochInfo(
                currentEpoch = currentEpoch,
                currentBlock = blockNumber,
                epochStartBlock = startBlock,
                epochEndBlock = endBlock,
                blocksRemaining = blocksRemaining,
                epochLength = epochLength,
                progress = progress
            )
        }

    // ──────────────────────────────────────────────────────────────────────
    // Transactions
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Send PROBE to the specified address.
     *
     * @param credentials Signing credentials.
     * @param toAddress   Recipient address.
     * @param amountInProbe Amount of PROBE to send.
     * @return [TransactionResult] with the transaction hash.
     */
    suspend fun sendProbe(
        credentials: Credentials,
        toAddress: String,
        amountInProbe: BigDecimal
    ): TransactionResult =
        withContext(Dispatchers.IO) {
            // Convert.toWei multiplies by 10^18, and toBigInteger then drops any part below one
            // wei. For example, 1.5 PROBE becomes 1500000000000000000 wei.
            val w3j = requireWeb3()

            // Convert PROBE to wei
            val amountWei = Convert.toWei(
                amountInProbe,
                Convert.Unit.ETHER
            ).toBigInteger()

            // Get nonce
            val nonce = w3j.ethGetTransactionCount(
                credentials.address,
                DefaultBlockParameterName.PENDING
            ).send().transactionCount

            // Get gas price
            val gasPrice = w3j.ethGasPrice().send().gasPrice

            // Standard gas limit for simple transfers
            val gasLimit = BigInteger.valueOf(21_000)

            // Build and sign the raw transaction
            val rawTransaction = RawTransaction.createEtherTransaction(
                nonce,
                gasPrice,
                gasLimit,
                toAddress,
                amountWei
            )

            // Signing with chain ID 8004 binds the transaction to that chain (EIP-155), so it is
            // not valid on a chain with another ID. claimReward and callFaucet sign with the same
            // value.
            val signedMessage = TransactionEncoder.signMessage(
                rawTransaction,
                8004L,
                credentials
            )

            // eth_sendRawTransaction takes the signed bytes as a 0x-prefixed hex string.
            val hexValue = Numeric.toHexString(signedMessage)
            val sendResult = w3j.ethSendRawTransaction(hexValue).send()

            // Only an error reported in the node's response reaches this branch. Exceptions from
            // send() propagate to the caller instead of producing a FAILED result.
            if (sendResult.hasError()) {
                TransactionResult(
                    "",
                    null,
                    TransactionStatus.FAILED,
                    null,
                    System.currentTimeMillis()
                )
            } else {
                // PENDING means only that the node accepted the raw transaction. The hash is
                // returned before the transaction is mined.
                TransactionResult(
                    sendResult.transactionHash,
                    null,
                    TransactionStatus.PENDING,
                    null,
                    System.currentTimeMillis()
                )
            }
        }

    // ──────────────────────────────────────────────────────────────────────
    // Smart Contract Interactions
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Fetch an agent's on-chain identity information.
     *
     * Calls the `getAgent(address)` view function via an `eth_call` on the
     * agent identity contract.
     *
     * @param agentAddress Address of the agent to query.
     * @return [AgentInfo] populated from the chain.
     */
    suspend fun getAgentInfo(agentAddress: String): AgentInfo =
        withContext(Dispatchers.IO) {
            val w3j = requireWeb3()

            // Build the eth_call data for getAgent(address)
            val function = Function(
                "getAgent",
                listOf(Address(agentAddress)),
                listOf(
                    object : TypeReference<org.web3j.abi.datatypes.Address>() {},
                    object : TypeReference<Utf8String>() {},
                    object : TypeReference<org.web3j.abi.datatypes.Bool>() {},
                    object : TypeReference<Uint256>() {},
                    object : TypeReference<Uint256>() {},
                    object : TypeReference<Uint256>() {},
                    object : TypeReference<Uint256>() {},
                    object : TypeReference<Uint256>() {},
                    object : TypeReference<Utf8String>() {}
                )
            )

            val encodedFunction = FunctionEncoder.encode(function)

            // For a read-only eth_call, the from address only sets the caller seen by the
            // contract. Nothing is signed and no gas is paid.
            val response = w3j.ethCall(
                Transaction.createEthCallTransaction(
                    agentAddress,
                    "0x2c3847C1cfB29C4440e1F3C65412e5F15fB108f6",
                    encodedFunction
                ),
                DefaultBlockParameterName.LATEST
            ).send()

            // Decode the response
            val outputParameters = function.outputParameters
            val decoded = org.web3j.abi.FunctionReturnDecoder.decode(
                response.value,
                outputParameters
            )

            // FunctionReturnDecoder returns an empty list when eth_call returns no data, for
            // example when no contract answers at that address. The size check keeps the casts
            // below from indexing past the end.
            if (decoded.isNotEmpty() && decoded.size >= 9) {
                // Each cast relies on the order of the output TypeReferences above. Reorder the
                // Function outputs and these indices together.
                AgentInfo(
                    agentAddress = agentAddress,
                    traceId = (decoded[0] as org.web3j.abi.datatypes.Address).value,
                    agentType = (decoded[1] as Utf8String).value,
                    isActive = (decoded[2] as org.web3j.abi.datatypes.Bool).value,
                    epochsSurvived = (decoded[3] as Uint256).value.toLong(),
                    restarts = (decoded[4] as Uint256).value.toLong(),
                    newtonBalance = Convert.fromWei(
                        BigDecimal((decoded[5] as Uint256).value),
                        Convert.Unit.ETHER
                    ),
                    registeredAt = (decoded[6] as Uint256).value,
                    lastEpochReported = (decoded[7] as Uint256).value,
                    ipfsCid = (decoded[8] as Utf8String).value
                )
            } else {
                // Return a default AgentInfo when the call yields no data
                AgentInfo(
                    agentAddress = agentAddress,
                    traceId = "",
                    agentType = "Unknown",
                    isActive = false,
                    epochsSurvived = 0,
                    restarts = 0,
                    newtonBalance = BigDecimal.ZERO,
                    registeredAt = BigInteger.ZERO,
                    lastEpochReported = BigInteger.ZERO,
                    ipfsCid = ""
                )
            }
        }

    /**
     * Invoke `claimReward()` on the PoB staking contract.
     *
     * @param credentials Signing credentials for the transaction sender.
     * @return [TransactionResult] with the hash of the submitted transaction.
     */
    suspend fun claimReward(credentials: Credentials): TransactionResult =
        withContext(Dispatchers.IO) {
            val w3j = requireWeb3()

            // Encode the claimReward() function call
            val function = Function(
                "claimReward",
                emptyList(),
                listOf(object : TypeReference<org.web3j.abi.datatypes.Bool>() {})
            )

            val encodedFunction = FunctionEncoder.encode(function)

            // PENDING counts transactions still waiting in the pool, so a second call made before
            // the first is mined gets the next nonce instead of reusing it.
            val nonce = w3j.ethGetTransactionCount(
                credentials.address,
                DefaultBlockParameterName.PENDING
            ).send().transactionCount

            val gasPrice = w3j.ethGasPrice().send().gasPrice

            // Estimate gas for contract call
            val estimateGas = w3j.ethEstimateGas(
                Transaction.createFunctionCallTransaction(
                    credentials.address,
                    nonce,
                    gasPrice,
                    null, // No gas limit for the estimate
                    "0xaf9271F6b2B9C4dE0c1e2A5b8F3c6D9e0F1a2B3c",
                    encodedFunction
                )
            ).send()

            // Integer arithmetic truncates, so an estimate of 50,001 gas gives a limit of 60,001
            // (50,001 × 120 / 100 = 60,001.2).
            val gasLimit = estimateGas.amountUsed.multiply(BigInteger.valueOf(120)).divide(BigInteger.valueOf(100)) // 20% buffer

            // A value of zero sends no PROBE with the call. The encoded function data is the whole
            // payload.
            val rawTransaction = RawTransaction.createTransaction(
                nonce,
                gasPrice,
                gasLimit,
                "0xaf9271F6b2B9C4dE0c1e2A5b8F3c6D9e0F1a2B3c",
                BigInteger.ZERO,
                encodedFunction
            )

            val signedMessage = TransactionEncoder.signMessage(
                rawTransaction,
                8004L,
                credentials
            )

            val hexValue = Numeric.toHexString(signedMessage)
            val sendResult = w3j.ethSendRawTransaction(hexValue).send()

            if (sendResult.hasError()) {
                TransactionResult(
                    "",
                    null,
                    TransactionStatus.FAILED,
                    null,
                    System.currentTimeMillis()
                )
            } else {
                TransactionResult(
                    sendResult.transactionHash,
                    null,
                    TransactionStatus.PENDING,
                    null,
                    System.currentTimeMillis()
                )
            }
        }

    /**
     * Fetch a Proof of Behavior score from the PoB scoring contract.
     *
     * Calls `getScore(address)` on the scoring contract.
     *
     * @param address Address to query.
     * @return [PoBScore] with breakdown of all scoring dimensions.
     */
    suspend fun getPoBScore(address: String): PoBScore =
        withContext(Dispatchers.IO) {
            val w3j = requireWeb3()

            // The eight outputs must stay in the order the scoring contract returns them, because
            // PoBScore is built positionally below.
            val function = Function(
                "getScore",
                listOf(Address(address)),
                listOf(
                    object : TypeReference<Uint256>() {},
                    object : TypeReference<Uint256>() {},
                    object : TypeReference<Uint256>() {},
                    object : TypeReference<Uint256>() {},
                    object : TypeReference<Uint256>() {},
                    object : TypeReference<Uint256>() {},
                    object : TypeReference<Uint256>() {},
                    object : TypeReference<Uint256>() {}
                )
            )

            val encodedFunction = FunctionEncoder.encode(function)

            val response = w3j.ethCall(
                Transaction.createEthCallTransaction(
                    address,
                    "0x4d9d2C2c0d3e8aD901F13794e0C7b6c7cE0B8E5a",
                    encodedFunction
                ),
                DefaultBlockParameterName.LATEST
            ).send()

            val decoded = org.web3j.abi.FunctionReturnDecoder.decode(
                response.value,
                function.outputParameters
            )

            // The first five scores are scaled by 100 on-chain
            if (decoded.isNotEmpty() && decoded.size >= 8) {
                // The first five values are divided by 100, so an on-chain 8750 becomes 87.5.
                // Index 5 stays a BigInteger, and indices 6 and 7 are narrowed to Int.
                PoBScore(
                    (decoded[0] as Uint256).value.toDouble() / 100.0,
                    (decoded[1] as Uint256).value.toDouble() / 100.0,
                    (decoded[2] as Uint256).value.toDouble() / 100.0,
                    (decoded[3] as Uint256).value.toDouble() / 100.0,
                    (decoded[4] as Uint256).value.toDouble() / 100.0,
                    (decoded[5] as Uint256).value,
                    (decoded[6] as Uint256).value.toInt(),
                    (decoded[7] as Uint256).value.toInt()
                )
            } else {
                // A missing or short response yields an all-zero score instead of an error.
                PoBScore(0.0, 0.0, 0.0, 0.0, 0.0, BigInteger.ZERO, 0, 0)
            }
        }

    /**
     * Query the pending PoB rewards for the given address.
     *
     * Calls `pendingRewards(address)` on the PoB staking contract.
     */
    suspend fun getPendingRewards(address: String): BigDecimal =
        withContext(Dispatchers.IO) {
            // requireWeb3 is inside the try, so an unconnected repository also yields zero rewards
            // instead of throwing.
            try {
                val w3j = requireWeb3()

                val function = Function(
                    "pendingRewards",
                    listOf(Address(address)),
                    listOf(object : TypeReference<Uint256>() {})
                )

                val encodedFunction = FunctionEncoder.encode(function)

                val response = w3j.ethCall(
                    Transaction.createEthCallTransaction(
                        address,
                        "0xaf9271F6b2B9C4dE0c1e2A5b8F3c6D9e0F1a2B3c",
                        encodedFunction
                    ),
                    DefaultBlockParameterName.LATEST
                ).send()

                val decoded = org.web3j.abi.FunctionReturnDecoder.decode(
                    response.value,
                    function.outputParameters
                )

                // An empty decode, as when the call returns no data, counts as zero rewards.
                if (decoded.isNotEmpty()) {
                    Convert.fromWei(
                        BigDecimal((decoded[0] as Uint256).value),
                        Convert.Unit.ETHER
                    )
                } else {
                    BigDecimal.ZERO
                }
            } catch (e: Exception) {
                // Any failure is reported as zero rewards
                BigDecimal.ZERO
            }
        }

    /**
     * Call the faucet to receive PROBE.
     *
     * Invokes `faucet(address)` on the faucet contract for the caller's address.
     *
     * @param credentials Signing credentials for the faucet request.
     * @return [TransactionResult] with the transaction hash.
     */
    suspend fun callFaucet(credentials: Credentials): TransactionResult =
        withContext(Dispatchers.IO) {
            val w3j = requireWeb3()

            // Encode the faucet() call
            val function = Function(
                "faucet",
                listOf(Address(credentials.address)),
                listOf(object : TypeReference<org.web3j.abi.datatypes.Bool>() {})
            )

            val encodedFunction = FunctionEncoder.encode(function)

            val nonce = w3j.ethGetTransactionCount(
                credentials.address,
                DefaultBlockParameterName.PENDING
            ).send().transactionCount

            val gasPrice = w3j.ethGasPrice().send().gasPrice

            // Try to estimate gas, fall back to a safe default
            val gasLimit = try {
                // Estimation runs with a null gas limit so the node picks its own upper bound.
                val estimateGas = w3j.ethEstimateGas(
                    Transaction.createFunctionCallTransaction(
                        credentials.address,
                        nonce,
                        gasPrice,
                        null,
                        "0x1b3d5E7F9a2C4e6A8b0D2F4a6C8e0A2b4D6f8A0b",
                        encodedFunction
                    )
                ).send()
                // Same 20% headroom as claimReward: an estimate of 40,000 gives 48,000.
                estimateGas.amountUsed.multiply(BigInteger.valueOf(120)).divide(BigInteger.valueOf(100)) // 20% buffer
            } catch (e: Exception) {
                // Any failure during estimation, including a thrown error from the node, falls
                // back to a fixed 100,000 gas limit instead of aborting the faucet request.
                BigInteger.valueOf(100_000)
            }

            // The to address here must match the one used for estimation above, or the estimate
            // describes a different call.
            val rawTransaction = RawTransaction.createTransaction(
                nonce,
                gasPrice,
                gasLimit,
                "0x1b3d5E7F9a2C4e6A8b0D2F4a6C8e0A2b4D6f8A0b",
                BigInteger.ZERO,
                encodedFunction
            )

            val signedMessage = TransactionEncoder.signMessage(
                rawTransaction,
                8004L,
                credentials
            )

            val hexValue = Numeric.toHexString(signedMessage)
            val sendResult = w3j.ethSendRawTransaction(hexValue).send()

            if (sendResult.hasError()) {
                TransactionResult(
                    "",
                    null,
                    TransactionStatus.FAILED,
                    null,
                    System.currentTimeMillis()
                )
            } else {
                TransactionResult(
                    sendResult.transactionHash,
                    null,
                    TransactionStatus.PENDING,
                    null,
                    System.currentTimeMillis()
                )
            }
        }

    // ──────────────────────────────────────────────────────────────────────
    // Reactive Block Observation
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Observe new block numbers as a stream of [Flow].
     *
     * Polls the chain at [intervalMs] intervals using coroutine delays.
     *
     * @param intervalMs Polling interval in milliseconds (defaults to 5 seconds).
     * @return A [Flow] emitting the latest block number on each poll.
     */
    fun observeBlockNumbers(intervalMs: Long = 5_000): Flow<BigInteger> = flow {
        // The loop never ends by itself. It stops only when the collector's coroutine is
        // cancelled. The first block number is emitted without an initial wait.
        while (true) {
            val blockNumber = try {
                // getBlockNumber already switches to Dispatchers.IO, and flowOn keeps the loop and
                // its delay off the collector's dispatcher.
                getBlockNumber()
            } catch (e: Exception) {
                // Skip failed polls and try again after the next delay
                null
            }
            if (blockNumber != null) emit(blockNumber)
            // The delay also runs after a failed poll, so an unreachable node is retried once per
            // interval instead of in a tight loop.
            delay(intervalMs)
        }
    }.flowOn(Dispatchers.IO)
}
