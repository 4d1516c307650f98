package org.callavia.phoneos.wallet

import android.util.Log

import java.io.IOException
import java.math.BigInteger
import java.util.concurrent.ConcurrentHashMap

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.web3j.abi.FunctionEncoder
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
import org.web3j.protocol.exceptions.TransactionException
import org.web3j.utils.Numeric

/**
 * Signs and broadcasts EIP-1559 (and legacy fallback) transactions locally.
 *
 * All network calls run on Dispatchers.IO.
 *
 * Supports both native token transfers and ERC-20 calls via [callContract].
 */
@Singleton
class TransactionSigner @Inject constructor() {

    /**
     * The companion cache is shared by every instance, so it persists for the whole process.
     */
    companion object {
        private const val TAG = "TransactionSigner"

        // EIP-1559 defaults (in Gwei)
        val DEFAULT_MAX_PRIORITY_FEE_GWEI: BigInteger = BigInteger.valueOf(2)

        // Standard gas limits
        val DEFAULT_GAS_LIMIT: BigInteger = BigInteger.valueOf(100_000)
        /**
         * 21,000 is the fixed intrinsic cost of a plain value transfer with empty calldata.
         */
        val NATIVE_TRANSFER_GAS_LIMIT: BigInteger = BigInteger.valueOf(21_000)
        /**
         * Shared by both recordBehavior calls, heartbeat and validation.
         */
        val HEARTBEAT_GAS_LIMIT: BigInteger = BigInteger.valueOf(80_000)

        /**
         * One gwei is 10^9 wei. It also serves as the 1 gwei base-fee fallback.
         */
        private val GWEI: BigInteger = BigInteger.valueOf(1_000_000_000L)

        /**
         * Cache of chain IDs that support EIP-1559, so we only probe once per session.
         * Key = chainId, Value = true if EIP-1559 is supported.
         */
        private val eip1559Cache = ConcurrentHashMap<Long, Boolean>()
    }

    /**
     * Low-level entry point: build, sign, and send any transaction.
     *
     * Automatically selects EIP-1559 vs legacy gas pricing based on whether the
     * RPC supports `baseFeePerGas` (i.e. the chain supports EIP-1559).
     */
    suspend fun signAndSend(
        web3j: Web3j,
        credentials: Credentials,
        request: TxRequest,
        chainId: Long = 8004L
    ): TxResult = withContext(Dispatchers.IO) {
        // This runs before any gas work, and any IOException here propagates out of signAndSend
        // uncaught. Nothing is signed or broadcast in that case.
        val nonce = fetchNonce(web3j, credentials.address)

        // An explicit gas limit skips eth_estimateGas. Native transfers and PoB records always
        // pass one.
        val gasLimit = request.gasLimit
            ?: estimateGas(web3j, credentials.address, request)

        val signedTxHex: String
        val gasEstimateGwei: Long

        // The EIP-1559 probe is skipped entirely when forceLegacy is set. A failed probe returns
        // false without caching, so only that call falls back to legacy pricing.
        if (request.forceLegacy || !supportsEip1559(web3j, chainId)) {
            // ── Legacy gas pricing ──
            val gasPrice = web3j.ethGasPrice().send().gasPrice

            val rawTx = RawTransaction.createTransaction(
                nonce,
                gasPrice,
                gasLimit,
                request.to,
                request.valueWei,
                request.data
            )

            // Passing chainId to a legacy transaction gives it an EIP-155 signature bound to that
            // chain.
            val signedBytes = TransactionEncoder.signMessage(rawTx, chainId, credentials)
            signedTxHex = Numeric.toHexString(signedBytes)
            // Integer division truncates any fraction of a gwei. For example, 20 gwei × 21,000 gas
            // = 420,000 gwei.
            gasEstimateGwei = gasPrice.multiply(gasLimit).divide(GWEI).toLong()

            Log.d(TAG, "Legacy tx → ${request.to} | gasPrice=${gasPrice.divide(GWEI)} gwei | gasLimit=$gasLimit")
        } else {
            // ── EIP-1559 gas pricing ──
            val latestBlock = fetchBaseFee(web3j)
            val baseFee = latestBlock
            // The tip is given in gwei and converted to wei here.
            val maxPriorityFee = request.maxPriorityFeeGwei.multiply(GWEI)
            // The default cap is twice the base fee plus the tip. For example, with a 10 gwei base
            // fee and a 2 gwei tip, the cap is 22 gwei, expressed in wei.
            val maxFee = request.maxFeeGwei?.multiply(GWEI)
                ?: baseFee.multiply(BigInteger.valueOf(2)).add(maxPriorityFee) // 2× baseFee + tip

            val rawTx = RawTransaction.createTransaction(
                chainId,
                nonce,
                gasLimit,
                request.to,
                request.valueWei,
                request.data,
                maxPriorityFee,
                maxFee
            )

            val signedBytes = TransactionEncoder.signMessage(rawTx, chainId, credentials)
            signedTxHex = Numeric.toHexString(signedBytes)
            // This is an upper bound built from the cap, not the fee actually charged. For
            // example, 22 gwei × 100,000 gas = 2,200,000 gwei.
            gasEstimateGwei = maxFee.multiply(gasLimit).divide(GWEI).toLong()

            Log.d(TAG, "EIP-1559 tx → ${request.to} | tip=${request.maxPriorityFeeGwei} gwei | maxFee=${maxFee.divide(GWEI)} gwei | gasLimit=$gasLimit")
        }

        // Broadcast
        val ethSend = web3j.ethSendRawTransaction(signedTxHex).send()
        // A node rejection is reported as FAILED with an empty hash rather than thrown. Exceptions
        // from send() itself still propagate.
        if (ethSend.hasError()) {
            Log.w(TAG, "TX failed → ${ethSend.error.message}")
            TxResult("", gasEstimateGwei, TxStatus.FAILED)
        } else {
            val hash = ethSend.transactionHash
            Log.d(TAG, "TX sent → $hash")
            TxResult(hash, gasEstimateGwei, TxStatus.PENDING)
        }
    }

    /**
     * ABI-encode and call a contract function, then sign+send.
     *
     * @param web3j     The Web3j instance
     * @param credentials The wallet credentials
     * @param function  A web3j [Function] describing the contract call
     * @param contractAddress The target contract address
     * @param valueWei  Amount in wei to send with the call
     * @param gasLimit  Optional gas limit override
     * @param chainId   Chain ID (default: 8004)
     */
    suspend fun callContract(
        web3j: Web3j,
        credentials: Credentials,
        function: Function,
        contractAddress: String,
        valueWei: BigInteger = BigInteger.ZERO,
        gasLimit: BigInteger? = null,
        chainId: Long = 8004L
    ): TxResult {
        // The result is hex calldata: the 4-byte function selector followed by the ABI-encoded
        // arguments.
        val encoded = FunctionEncoder.encode(function)
        return signAndSend(
            web3j = web3j,
            credentials = credentials,
            request = TxRequest(
                to = contractAddress,
                data = encoded,
                valueWei = valueWei,
                gasLimit = gasLimit
            ),
            chainId = chainId
        )
    }

    /**
     * Send an ERC-20 token transfer: transfer(address, uint256).
     *
     * @param contractAddress The ERC-20 token contract
     * @param toAddress       Recipient address
     * @param amount          Amount in token's smallest unit (e.g. wei)
     */
    suspend fun sendErc20(
        web3j: Web3j,
        credentials: Credentials,
        contractAddress: String,
        toAddress: String,
        amount: BigInteger,
        chainId: Long = 8004L,
        gasLimit: BigInteger? = null
    ): TxResult {
        // The output types list is empty because only the call's calldata is built here and no
        // return value is read.
        val function = Function(
            "transfer",
            listOf(Address(toAddress), Uint256(amount)),
            emptyList()
        )
        return callContract(
            web3j = web3j,
            credentials = credentials,
            function = function,
            contractAddress = contractAddress,
            chainId = chainId,
            gasLimit = gasLimit
        )
    }

    /**
     * Emit a heartbeat behavior record (PoB).
     *
     * Calls `recordBehavior(string)` with the value "heartbeat".
     */
    suspend fun emitHeartbeat(
        web3j: Web3j,
        credentials: Credentials
    ): TxResult {
        val function = Function(
            "recordBehavior",
            listOf(Utf8String("heartbeat")),
            emptyList()
        )
        // No chainId is passed here, so the 8004 default applies.
        return callContract(
            web3j = web3j,
            credentials = credentials,
            function = function,
            contractAddress = "0x4d9d2C2c0d3e8aD901F13794e0C7b6c7cE0B8E5a",
            gasLimit = HEARTBEAT_GAS_LIMIT
        )
    }

    /**
     * Emit a PoB validation record: calls `recordBehavior(string)` with the value "validation".
     */
    suspend fun emitPoBValidation(
        web3j: Web3j,
        credentials: Credentials
    ): TxResult {
        val function = Function(
            "recordBehavior",
            listOf(Utf8String("validation")),
            emptyList()
        )
        // Identical to emitHeartbeat except for the string argument. Keep the contract address and
        // gas limit in step with it.
        return callContract(
            web3j = web3j,
            credentials = credentials,
            function = function,
            contractAddress = "0x4d9d2C2c0d3e8aD901F13794e0C7b6c7cE0B8E5a",
            gasLimit = HEARTBEAT_GAS_LIMIT
        )
    }

    /**
     * Send the chain's native token.
     *
     * @param toAddress  Recipient address
     * @param amountWei  Amount in wei
     * @param chainId    Chain ID (default: 8004)
     */
    suspend fun sendNativeToken(
        web3j: Web3j,
        credentials: Credentials,
        toAddress: String,
        amountWei: BigInteger,
        chainId: Long = 8004L
    ): TxResult {
        return signAndSend(
            web3j = web3j,
            credentials = credentials,
            request = TxRequest(
                to = toAddress,
                data = "0x",
                valueWei = amountWei,
                gasLimit = NATIVE_TRANSFER_GAS_LIMIT
            ),
            chainId = chainId
        )
    }

    // ── EIP-1559 detection ───────────────────────────────────────────────

    /**
     * Probe whether the connected chain supports EIP-1559.
     *
     * Fetches the latest block and checks for a non-null `baseFeePerGas` field.
     * Results are cached per chainId to avoid repeated RPC calls within a session.
     */
    private suspend fun supportsEip1559(web3j: Web3j, chainId: Long): Boolean {
        // Both true and false results are cached for the life of the process, so a cached false is
        // never re-probed.
        eip1559Cache[chainId]?.let { return it }

        return try {
            val block = web3j.ethGetBlockByNumber(DefaultBlockParameterName.LATEST, false)
                .send().block
            // Any exception in this block, including an absent block, lands in the catch and
            // returns false.
            val supported = block.baseFeePerGas != null
            eip1559Cache[chainId] = supported
            supported
        } catch (e: Exception) {
            // Don't cache on failure — retry next time
            false
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    /**
     * Estimate gas for a transaction via eth_estimateGas.
     * Returns the estimated gas or DEFAULT_GAS_LIMIT as fallback.
     */
    suspend fun estimateGas(
        web3j: Web3j,
        from: String,
        request: TxRequest
    ): BigInteger = withContext(Dispatchers.IO) {
        try {
            // The null nonce and gas fields are left out of the call, so the node fills them in
            // for the estimate.
            val tx = Transaction
                .createFunctionCallTransaction(
                    from,
                    /* nonce */ null,
                    /* gasPrice */ null,
                    /* gasLimit */ null,
                    request.to,
                    request.valueWei,
                    request.data
                )

            val ethEstimate = web3j.ethEstimateGas(tx).send()
            if (ethEstimate.hasError()) {
                Log.w(TAG, "Gas estimation error: ${ethEstimate.error.message}")
                // An error response means the call would fail on chain, so it is raised and
                // nothing is sent.
                throw TransactionException("Gas estimation error: ${ethEstimate.error.message}")
            } else {
                // Add 20% buffer to estimate
                ethEstimate.amountUsed.multiply(BigInteger.valueOf(120)).divide(BigInteger.valueOf(100))
            }
        } catch (e: TransactionException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Gas estimation exception: ${e.message}")
            DEFAULT_GAS_LIMIT
        }
    }

    @Throws(IOException::class)
    private suspend fun fetchNonce(web3j: Web3j, address: String): BigInteger {
        // PENDING counts transactions the node already holds but has not mined. A send issued
        // right after another therefore gets the next nonce, provided the earlier one reached this
        // node.
        return web3j.ethGetTransactionCount(address, DefaultBlockParameterName.PENDING)
            .send()
            .transactionCount
    }

    /**
     * This fetches the latest block again on every send, separately from the cached EIP-1559
     * probe.
     */
    private suspend fun fetchBaseFee(web3j: Web3j): BigInteger {
        val block = web3j.ethGetBlockByNumber(DefaultBlockParameterName.LATEST, false)
            .send()
            .block
        // A failed call propagates, so nothing is sent with a guessed fee cap.
        return block.baseFeePerGas ?: GWEI // fallback 1 Gwei
    }

    /**
     * Request parameters for a transaction.
     *
     * @param to                 Target address (EOA or contract)
     * @param data               ABI-encoded calldata (or "0x" for transfers)
     * @param valueWei           Wei to send with the transaction
     * @param gasLimit           Optional gas limit (auto-estimated if null)
     * @param maxPriorityFeeGwei EIP-1559 priority fee in Gwei (default: 2)
     * @param maxFeeGwei         EIP-1559 max fee in Gwei (default: 2×baseFee + tip)
     * @param forceLegacy        Force legacy gas pricing even if chain supports EIP-1559
     */
    data class TxRequest(
        val to: String,
        val data: String = "0x",
        val valueWei: BigInteger = BigInteger.ZERO,
        val gasLimit: BigInteger? = null,
        val forceLegacy: Boolean = false,
        val maxPriorityFeeGwei: BigInteger = TransactionSigner.DEFAULT_MAX_PRIORITY_FEE_GWEI,
        val maxFeeGwei: BigInteger? = null
    )

    /**
     * Result of a transaction submission.
     *
     * @param hash              Transaction hash (or empty string if failed)
     * @param gasEstimateGwei   Estimated total gas cost in Gwei
     * @param status            PENDING if accepted by the node, FAILED if rejected
     */
    data class TxResult(
        val hash: String,
        val gasEstimateGwei: Long,
        val status: TxStatus
    )

    enum class TxStatus { PENDING, FAILED }
}
