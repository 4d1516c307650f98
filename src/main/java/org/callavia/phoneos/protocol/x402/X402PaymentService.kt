/*
 * Builds Permit2-style token payment authorizations, submits them to an x402 proxy contract, and
 * reads ERC-20 balances. pay runs on the IO dispatcher and chains three steps: it picks a nonce,
 * then signPermit builds and signs the EIP-712 digest, then submitPayment ABI-encodes the permit
 * and hands it to TransactionSigner. signPermit hashes a TokenPermissions struct, nests that hash
 * inside a PermitTransferFrom hash, and combines the result with a chain-specific domain
 * separator. The private hex and 32-byte padding helpers produce every hash input. Exceptions
 * raised inside pay or submitPayment are caught and returned as a PaymentResult with success
 * false.
 */
package org.callavia.phoneos.protocol.x402

import android.util.Log
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.callavia.phoneos.wallet.TransactionSigner
import org.web3j.abi.FunctionEncoder
import org.web3j.abi.FunctionReturnDecoder
import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.DynamicBytes
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.Type
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.crypto.Credentials
import org.web3j.crypto.Hash
import org.web3j.crypto.Sign
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.DefaultBlockParameterName
import org.web3j.protocol.core.methods.request.Transaction
import org.web3j.utils.Numeric

/**
 * Executes x402 payments using the Permit2 EIP-712 standard.
 *
 * The payer signs a PermitTransferFrom authorization, and the proxy
 * contract settles it on-chain.
 *
 * Signing flow:
 * 1. Pick a Permit2 nonce
 * 2. Build EIP-712 typed data hash
 * 3. Sign with ECDSA (65-byte R||S||V format)
 * 4. Submit pay() on the x402 proxy contract
 */
@Singleton
class X402PaymentService @Inject constructor() {

    /**
     * deadline is in Unix seconds and its default is evaluated when the request is built, so a
     * request created at t=1000 s gets a deadline of 1300. The request is never re-stamped later.
     */
    data class PaymentRequest(
        val tokenAddress: String,
        val amountWei: BigInteger,
        val toAddress: String,
        val facilitator: String,
        val deadline: Long = System.currentTimeMillis() / 1000 + 300 // 5 min
    )

    /**
     * Holds the values that went into the signed digest, together with the 65-byte signature.
     * Because this is a data class with an array field, equals compares signature by reference.
     */
    data class SignedPermit(
        val token: String,
        val amount: BigInteger,
        val nonce: BigInteger,
        val deadline: Long,
        val signature: ByteArray
    )

    /**
     * Only the success path fills txHash, and only failures set message. Callers should check
     * success before reading either field.
     */
    data class PaymentResult(
        val success: Boolean,
        val txHash: String = "",
        val message: String = ""
    )

    /**
     * Serves as verifyingContract in buildDomainSeparator. Changing it changes every digest, so
     * previously produced signatures stop matching.
     */
    val PERMIT2_ADDRESS = "0x000000000022D473030F116dDEE9F6B43aC78BA3"

    /**
     * Full x402 payment flow.
     */
    suspend fun pay(
        web3j: Web3j,
        credentials: Credentials,
        request: PaymentRequest,
        proxyAddr: String,
        chainId: Long,
        signer: TransactionSigner
    ): PaymentResult = withContext(Dispatchers.IO) {
        // The nonce and signing steps have no try of their own, so an exception from them, such as
        // a malformed hex address, ends up here.
        try {
            // 1. Get a permit nonce
            val nonce = fetchPermit2Nonce(web3j, credentials.address)

            // 2. Sign the permit (EIP-712)
            val signed = signPermit(
                credentials = credentials,
                request = request,
                nonce = nonce,
                chainId = chainId
            )

            // 3. Submit payment
            submitPayment(web3j, credentials, signed, request, proxyAddr, chainId, signer)
        } catch (e: Exception) {
            Log.w(TAG, "pay() failed: ${e.message}")
            // Falls back to a fixed text because exception messages can be null.
            PaymentResult(success = false, message = e.message ?: "Unknown error")
        }
    }

    /**
     * Sign an EIP-712 PermitTransferFrom structured data.
     *
     * This follows the Permit2 EIP-712 standard:
     * struct PermitTransferFrom {
     *     TokenPermissions permitted;  // (address token, uint256 amount)
     *     address spender;
     *     uint256 nonce;
     *     uint256 deadline;
     * }
     */
    suspend fun signPermit(
        credentials: Credentials,
        request: PaymentRequest,
        nonce: BigInteger,
        chainId: Long
    ): SignedPermit = withContext(Dispatchers.IO) {
        // The deadline is read once so that the hashed deadline and the one returned in
        // SignedPermit are the same value.
        val deadline = request.deadline

        // Compute permitted hash
        val permittedHash = Hash.sha3(
            encodeTokenPermissions(request.tokenAddress, request.amountWei)
        )

        // Compute message hash
        val messageHash = Hash.sha3(
            encodePermitTransferFrom(permittedHash, request.toAddress, nonce, deadline)
        )

        // EIP-712 domain separator
        val domainSeparator = buildDomainSeparator(chainId)

        // EIP-712 digest
        val digest = Hash.sha3(
            byteArrayOf(0x19, 0x01) + domainSeparator + messageHash
        )

        // Sign the digest
        val sig = Sign.signMessage(digest, credentials.ecKeyPair, false)
        // Lays the signature out as r, then s, then v: bytes 0 to 31, 32 to 63, and byte 64 taken
        // as web3j returns it.
        val signature = ByteArray(65).apply {
            sig.r.let { System.arraycopy(it, 0, this, 0, 32) }
            sig.s.let { System.arraycopy(it, 0, this, 32, 32) }
            this[64] = sig.v[0]
        }

        // Returns the exact token, amount, nonce and deadline that were hashed, so encodePayCall
        // sends values consistent with the signature.
        SignedPermit(
            token = request.tokenAddress,
            amount = request.amountWei,
            nonce = nonce,
            deadline = deadline,
            signature = signature
        )
    }

    /**
     * The address argument is not read. Two calls in the same millisecond return the same nonce.
     */
    private fun fetchPermit2Nonce(web3j: Web3j, address: String): BigInteger {
        // Simplified: use timestamp as nonce
        return BigInteger.valueOf(System.currentTimeMillis())
    }

    // ── EIP-712 domain ──

    private fun buildDomainSeparator(chainId: Long): ByteArray {
        // EIP-712 encodes string fields as the keccak hash of their bytes, not the raw text.
        val nameHash = Hash.sha3("Permit2".toByteArray())
        // The concatenation order must follow the field order in DOMAIN_TYPEHASH (name, chainId,
        // verifyingContract). Reordering it would produce a different separator.
        return Hash.sha3(
            DOMAIN_TYPEHASH +
            nameHash +
            toBytes32(chainId) +
            padStart32(PERMIT2_ADDRESS.removePrefix("0x").decodeHex())
        )
    }

    // ── EIP-712 encoding ──

    private fun encodeTokenPermissions(token: String, amount: BigInteger): ByteArray {
        // Field order follows TOKEN_PERMISSIONS_TYPEHASH. A 20-byte token address is left-padded
        // with 12 zero bytes to fill one 32-byte word.
        return TOKEN_PERMISSIONS_TYPEHASH +
            padStart32(token.removePrefix("0x").decodeHex()) +
            toBytes32(amount)
    }

    /**
     * The nested permitted struct enters only as its hash, and the spender is the request's
     * toAddress. Each of the five parts is 32 bytes, giving a 160-byte preimage.
     */
    private fun encodePermitTransferFrom(
        permittedHash: ByteArray,
        spender: String,
        nonce: BigInteger,
        deadline: Long
    ): ByteArray {
        return PERMIT_TRANSFER_FROM_TYPEHASH +
            permittedHash +
            padStart32(spender.removePrefix("0x").decodeHex()) +
            toBytes32(nonce) +
            toBytes32(deadline)
    }

    // ── Contract call ──

    /**
     * Submit the x402 pay() call on the proxy contract.
     */
    suspend fun submitPayment(
        web3j: Web3j,
        credentials: Credentials,
        signed: SignedPermit,
        request: PaymentRequest,
        proxyAddr: String,
        chainId: Long,
        signer: TransactionSigner
    ): PaymentResult = withContext(Dispatchers.IO) {
        // Catches its own exceptions so that a direct caller, and not only pay, receives a
        // PaymentResult.
        try {
            val encoded = encodePayCall(signed, request)

            val txRequest = TransactionSigner.TxRequest(
                to = proxyAddr,
                data = encoded
            )
            val result = signer.signAndSend(
                web3j = web3j,
                credentials = credentials,
                request = txRequest,
                chainId = chainId
            )

            // Only PENDING counts as success, so success here means the transaction was accepted
            // for sending, not that it was mined.
            if (result.status == TransactionSigner.TxStatus.PENDING) {
                Log.d(TAG, "x402 payment submitted: ${result.hash}")
                PaymentResult(success = true, txHash = result.hash)
            } else {
                PaymentResult(success = false, message = "Transaction rejected by node")
            }
        } catch (e: Exception) {
            Log.w(TAG, "submitPayment() failed: ${e.message}")
            PaymentResult(success = false, message = e.message ?: "Unknown error")
        }
    }

    private fun encodePayCall(signed: SignedPermit, request: PaymentRequest): String {
        // Function selector for pay(...)
        val functionSignature = "pay((address,uint256),(address,uint256),address,uint48,address,bytes)"
        val selector = Hash.sha3(functionSignature.toByteArray()).take(4)
        val buf = StringBuilder()
        buf.append(Numeric.toHexStringNoPrefix(selector.toByteArray()))
        // FunctionEncoder writes the static values as 32-byte words in list order. The
        // DynamicBytes signature is placed in the tail and referenced by an offset word in the
        // head.
        val function = Function(
            "pay",
            listOf<Type<*>>(
                Address(signed.token),
                Uint256(signed.amount),
                Address(request.toAddress),
                Uint256(signed.amount),
                Address(request.facilitator),
                Uint256(signed.deadline),
                DynamicBytes(signed.signature)
            ),
            emptyList()
        )
        // The returned call data carries the selector computed by FunctionEncoder, not the one above
        return FunctionEncoder.encode(function)
    }

    /**
     * Get the token balance of an address.
     * Uses ERC-20 balanceOf via eth_call.
     */
    suspend fun getTokenBalance(
        web3j: Web3j,
        address: String,
        tokenAddress: String
    ): BigInteger = withContext(Dispatchers.IO) {
        // Every failure path returns zero: an exception, an RPC error, or an empty "0x" result.
        // Callers therefore cannot tell a failed lookup from a real zero balance.
        try {
            val function = Function(
                "balanceOf",
                listOf<org.web3j.abi.datatypes.Type<*>>(Address(address)),
                listOf(object : TypeReference<Uint256>() {})
            )
            val data = FunctionEncoder.encode(function)
            // A null from-address is sent because a read-only eth_call needs no sender.
            val response = web3j.ethCall(
                Transaction.createEthCallTransaction(null, tokenAddress, data),
                DefaultBlockParameterName.LATEST
            ).send()

            if (!response.hasError() && response.value != "0x") {
                (FunctionReturnDecoder.decode(response.value, function.outputParameters)[0] as Uint256).value
            } else {
                BigInteger.ZERO
            }
        } catch (e: Exception) {
            BigInteger.ZERO
        }
    }

    // ── Helpers ──

    private fun toBytes32(value: Long): ByteArray {
        // Writes 24 zero bytes and then the 8-byte big-endian long, so chainId 1 becomes 31 zero
        // bytes followed by 0x01.
        val buf = ByteBuffer.allocate(32).order(ByteOrder.BIG_ENDIAN)
        repeat(24) { buf.put(0) }
        buf.putLong(value)
        return buf.array()
    }

    /**
     * BigInteger.toByteArray gives minimal big-endian two's complement. For 1000 that is [0x03,
     * 0xE8], which is copied to offset 30.
     */
    private fun toBytes32(value: BigInteger): ByteArray {
        val bytes = value.toByteArray()
        val padded = ByteArray(32)
        val offset = maxOf(0, 32 - bytes.size)
        // Drops a leading sign byte when the value fills all 32 bytes
        val srcOffset = maxOf(0, bytes.size - 32)
        // For a 2^255 amount, toByteArray yields 33 bytes, srcOffset becomes 1, and the copied
        // length of 32 fits exactly.
        System.arraycopy(bytes, srcOffset, padded, offset, minOf(bytes.size, 32))
        return padded
    }

    /**
     * Right-aligns the input into 32 bytes. An input longer than 32 bytes has its first 32 bytes
     * copied starting at offset 0.
     */
    private fun padStart32(bytes: ByteArray): ByteArray {
        val padded = ByteArray(32)
        val offset = 32 - bytes.size
        System.arraycopy(bytes, 0, padded, maxOf(0, offset), minOf(bytes.size, 32))
        return padded
    }

    private fun String.decodeHex(): ByteArray {
        // Odd-length input gets a leading zero, so "abc" decodes as "0abc" to [0x0A, 0xBC]. Any
        // non-hex pair makes toInt(16) throw NumberFormatException.
        val hex = if (length % 2 == 1) "0$this" else this
        val count = hex.length / 2
        val out = ByteArray(count)
        for (i in 0 until count) {
            val start = i * 2
            out[i] = hex.substring(start, start + 2).toInt(16).toByte()
        }
        return out
    }

    private fun List<Byte>.toByteArray(): ByteArray {
        val count = size
        val out = ByteArray(count)
        for (i in 0 until count) {
            out[i] = this[i]
        }
        return out
    }

    /**
     * Returns the first n bytes, or the whole array when it is shorter than n.
     */
    private fun ByteArray.take(n: Int): List<Byte> = slice(0 until minOf(n, size))

    companion object {
        private const val TAG = "X402PaymentService"
        // Pre-computed EIP-712 type hashes
        private val TOKEN_PERMISSIONS_TYPEHASH = Hash.sha3(
            "TokenPermissions(address token,uint256 amount)".toByteArray()
        )
        // Follows the EIP-712 rule that the referenced TokenPermissions type is appended after the
        // primary type, so this hash covers both definitions.
        private val PERMIT_TRANSFER_FROM_TYPEHASH = Hash.sha3(
            "PermitTransferFrom(TokenPermissions permitted,address spender,uint256 nonce,uint256 deadline)TokenPermissions(address token,uint256 amount)".toByteArray()
        )
        private val DOMAIN_TYPEHASH = Hash.sha3(
            "EIP712Domain(string name,uint256 chainId,address verifyingContract)".toByteArray()
        )
    }
}
