/*
 * Builds, signs and broadcasts TRX transfers and TRC20 transfer calls, and reads TRX and TRC20
 * balances, by posting JSON to a Tron HTTP node at tronGridUrl. Each send or sweep follows one
 * path: get a secp256k1 key pair from walletManager, derive the sender's Base58 address, post a
 * create request for an unsigned transaction carrying raw_data_hex, sign it locally with
 * signTransaction, then pass it to broadcastTransaction, which a dry-run sweep skips. The
 * "Standard" variants and both sweeps run only while standardizationManager.enabled is set, and
 * sweeps move funds from an account's legacy key to its standard key. Every address goes into
 * requests as 41-prefixed hex from hexFromTronAddress, and all network calls block, so each public
 * suspend function first switches to Dispatchers.IO.
 */
package org.callavia.phoneos.wallet

import android.util.Log
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.HMacDSAKCalculator
import org.bouncycastle.crypto.util.DigestFactory
import org.bouncycastle.jce.ECNamedCurveTable
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.crypto.ECKeyPair
import org.web3j.crypto.Keys

/**
 * Signs and broadcasts Tron native (TRX) transfers and TRC20 transfer() calls
 * through TronGrid's /wallet HTTP endpoints.
 *
 * Tron key model:
 *   - Same secp256k1 private key as EVM.
 *   - Address = 0x41 prefix + EVM address (20 bytes) → Base58Check encoded ("T…").
 */
@Singleton
class TronTransactionSigner @Inject constructor(
    private val walletManager: WalletManager,
    private val baseHttpClient: OkHttpClient,
    private val standardizationManager: WalletStandardizationManager,
) {
    /**
     * Read each time a request URL is built, so changing it redirects every later call, including
     * those inside sweeps; paths are appended starting with "/wallet", so the value should carry
     * no trailing slash.
     */
    var tronGridUrl: String = "https://api.trongrid.io"

    /**
     * newBuilder keeps the injected client's shared configuration but gives this signer its own
     * 15-second connect and read timeouts.
     */
    private val httpClient: OkHttpClient = baseHttpClient.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    companion object {
        private const val TAG = "TronTransactionSigner"
        // First byte of every 21-byte mainnet payload; deriveFromKeyPair writes it and
        // hexFromTronAddress rejects any decoded address without it.
        private const val TRX_MAINNET_PREFIX: Byte = 0x41
        // Maximum fee in sun that a TRC20 call may use; at 1 TRX = 1_000_000 sun this is 40 TRX.
        private const val FEE_LIMIT = 40_000_000L

        // Built once so that every signature, low-s check and public key recovery uses the same n,
        // G and field.
        private val secp256k1: ECDomainParameters = ECNamedCurveTable.getParameterSpec("secp256k1").let {
            ECDomainParameters(it.curve, it.g, it.n, it.h)
        }

        private val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }

    // ── Address ───────────────────────────────────────────────────────────────

    suspend fun getTronAddress(accountIndex: Int = 0): String? = withContext(Dispatchers.IO) {
        // Legacy path: the key comes from the account's ordinary credentials, while
        // getTronAddressStandard asks walletManager for a separate key pair per (accountIndex,
        // addressIndex).
        val credentials = walletManager.getCredentials(accountIndex) ?: return@withContext null
        val keyPair = credentials.ecKeyPair
        deriveFromKeyPair(keyPair)
    }

    /**
     * Tron address from the standardized wallet key pair. Uses the same
     * secp256k1/Keccak derivation as the legacy path. Returns null if no key pair.
     */
    suspend fun getTronAddressStandard(accountIndex: Int = 0, addressIndex: Int = 0): String? =
        withContext(Dispatchers.IO) {
            val kp = walletManager.getStandardTronKeyPair(accountIndex, addressIndex) ?: return@withContext null
            deriveFromKeyPair(kp)
        }

    /**
     * Keys.getAddress gives the 20-byte address as 40 hex characters without 0x; it is decoded,
     * prefixed with 0x41 to 21 bytes, and then checksummed.
     */
    fun deriveFromKeyPair(keyPair: ECKeyPair): String {
        val ethAddrHex = Keys.getAddress(keyPair)
        val ethAddrBytes = ethAddrHex.decodeHex()
        val tronRaw = ByteArray(21)
        tronRaw[0] = TRX_MAINNET_PREFIX
        System.arraycopy(ethAddrBytes, 0, tronRaw, 1, 20)
        // The checksum is the first 4 bytes of SHA-256 applied twice, so 21 + 4 = 25 bytes are
        // encoded, the exact size hexFromTronAddress demands when decoding.
        val checksum = sha256(sha256(tronRaw)).copyOf(4)
        // Because the first byte is non-zero, base58Encode adds no leading '1' characters here.
        return base58Encode(tronRaw + checksum)
    }

    // ── TRX (native) via TronGrid HTTP API ────────────────────────────────────

    suspend fun sendTrx(toAddress: String, amountSun: Long, accountIndex: Int = 0): TronTxResult =
        withContext(Dispatchers.IO) {
            // Each early return yields success=false with a message instead of throwing, so
            // callers check TronTxResult.success.
            val credentials = walletManager.getCredentials(accountIndex)
                ?: return@withContext TronTxResult(false, message = "No wallet credentials")
            val fromAddress = deriveFromKeyPair(credentials.ecKeyPair)

            // Amounts are in sun, so sending 1.5 TRX means amountSun = 1_500_000.
            val createBody = JSONObject().apply {
                put("owner_address", hexFromTronAddress(fromAddress))
                put("to_address", hexFromTronAddress(toAddress))
                put("amount", amountSun)
            }.toString()

            // post returns any JSON body whatever the HTTP status, so the raw_data_hex check below
            // is what separates a usable transaction from any other reply.
            val unsignedTx = post("$tronGridUrl/wallet/createtransaction", createBody)
                ?: return@withContext TronTxResult(false, message = "Failed to create TRX tx")

            if (!unsignedTx.has("raw_data_hex")) return@withContext TronTxResult(false, message = "Failed to create TRX tx")
            // Only a signature array is added; the rest of the node's transaction JSON is sent
            // back unchanged.
            val signed = signTransaction(unsignedTx, credentials.ecKeyPair)
            broadcastTransaction(signed)
        }

    /**
     * Same flow as sendTrx, but the key pair is the standard one for (accountIndex, addressIndex).
     */
    suspend fun sendTrxStandard(
        toAddress: String, amountSun: Long, accountIndex: Int = 0, addressIndex: Int = 0,
    ): TronTxResult = withContext(Dispatchers.IO) {
        // Checked before any key lookup or network call, so a disabled manager triggers no
        // request.
        if (!standardizationManager.enabled) return@withContext TronTxResult(false, message = "Standard wallet sending is disabled")
        val kp = walletManager.getStandardTronKeyPair(accountIndex, addressIndex)
            ?: return@withContext TronTxResult(false, message = "No wallet credentials")
        val fromAddress = deriveFromKeyPair(kp)

        val createBody = JSONObject().apply {
            put("owner_address", hexFromTronAddress(fromAddress))
            put("to_address", hexFromTronAddress(toAddress))
            put("amount", amountSun)
        }.toString()
        val unsignedTx = post("$tronGridUrl/wallet/createtransaction", createBody)
            ?: return@withContext TronTxResult(false, message = "Failed to create TRX tx")
        if (!unsignedTx.has("raw_data_hex")) return@withContext TronTxResult(false, message = "Failed to create TRX tx")
        val signed = signTransaction(unsignedTx, kp)
        broadcastTransaction(signed)
    }

    // Signs a transaction that holds only raw_data_hex; used by tests.
    internal fun signForTest(rawDataHex: String, keyPair: ECKeyPair): JSONObject =
        signTransaction(JSONObject().apply { put("raw_data_hex", rawDataHex) }, keyPair)

    // ── Migration sweep (legacy → standard wallet, Tron) ─────────────────────
    //
    //   dryRun=true  → build and sign only; nothing is broadcast.
    //   dryRun=false → build, sign and broadcast via TronGrid.

    /**
     * TRX native: legacy wallet → standard wallet. Sweeps the legacy balance
     * minus [reserveSunForFee].
     */
    suspend fun sweepTrxLegacyToStandard(
        accountIndex: Int = 0, addressIndex: Int = 0,
        reserveSunForFee: Long = 1_100_000L, dryRun: Boolean = true,
    ): TronSweepResult = withContext(Dispatchers.IO) {
        // The sweep source is the legacy address and the destination the standard address of the
        // same account.
        if (!standardizationManager.enabled) return@withContext TronSweepResult(false, message = "Standard wallet sweep is disabled")
        val legCreds = walletManager.getCredentials(accountIndex)
            ?: return@withContext TronSweepResult(false, message = "No wallet credentials")
        val fromAddr = deriveFromKeyPair(legCreds.ecKeyPair)
        val stdKp = walletManager.getStandardTronKeyPair(accountIndex, addressIndex)
            ?: return@withContext TronSweepResult(false, fromAddress = fromAddr, message = "Standard address unavailable")
        val toAddr = deriveFromKeyPair(stdKp)
        // A failed lookup becomes 0, which then reports "Balance too low" rather than a network
        // error.
        val balance = try { getTrxBalance(fromAddr) } catch (_: Exception) { 0L }
        // Example: a balance of 3_000_000 sun with the default reserve of 1_100_000 sweeps
        // 1_900_000; any balance at or below the reserve stops here.
        val sweepAmount = balance - reserveSunForFee
        if (sweepAmount <= 0L) return@withContext TronSweepResult(
            false, fromAddress = fromAddr, toAddress = toAddr,
            message = "Balance too low to cover network fee",
        )

        val createBody = JSONObject().apply {
            put("owner_address", hexFromTronAddress(fromAddr))
            put("to_address", hexFromTronAddress(toAddr))
            put("amount", sweepAmount)
        }.toString()
        val unsignedTx = post("$tronGridUrl/wallet/createtransaction", createBody)
            ?: return@withContext TronSweepResult(
                false, fromAddress = fromAddr, toAddress = toAddr, message = "Failed to create sweep tx")
        if (!unsignedTx.has("raw_data_hex")) return@withContext TronSweepResult(
            false, fromAddress = fromAddr, toAddress = toAddr, message = "Failed to create sweep tx")
        // The legacy key signs because the funds leave the legacy address.
        val signed = signTransaction(unsignedTx, legCreds.ecKeyPair)
        // Only the first six characters of each address reach the log.
        Log.d(TAG, "TRX sweep[dryRun=$dryRun]: ${fromAddr.take(6)}… → ${toAddr.take(6)}… ${sweepAmount}sun")

        // A dry run returns the signed JSON with broadcasted=false; otherwise the positional
        // arguments fill txId, signedTxJson and broadcasted from the broadcast outcome, so
        // broadcasted equals success.
        if (dryRun) TronSweepResult(true, fromAddr, toAddr, sweepAmount,
            signedTxJson = signed.toString(), broadcasted = false, message = "Constructed (not broadcast)")
        else { val br = broadcastTransaction(signed); TronSweepResult(br.success, fromAddr, toAddr, sweepAmount,
            br.txId, signed.toString(), br.success, message = br.message) }
    }

    /**
     * TRC20 sweep. Builds a transfer(address,uint256) call like [sendTrc20] but
     * TO the standard address. Returns needsTrxForFee=true if the legacy address
     * holds insufficient TRX for the network fee.
     */
    suspend fun sweepTrc20LegacyToStandard(
        contractAddress: String, amount: BigInteger,
        accountIndex: Int = 0, addressIndex: Int = 0, dryRun: Boolean = true,
    ): TronSweepResult = withContext(Dispatchers.IO) {
        if (!standardizationManager.enabled) return@withContext TronSweepResult(false, message = "Standard wallet sweep is disabled")
        val legCreds = walletManager.getCredentials(accountIndex)
            ?: return@withContext TronSweepResult(false, message = "No wallet credentials")
        val fromAddr = deriveFromKeyPair(legCreds.ecKeyPair)
        val stdKp = walletManager.getStandardTronKeyPair(accountIndex, addressIndex)
            ?: return@withContext TronSweepResult(false, fromAddress = fromAddr, message = "Standard address unavailable")
        val toAddr = deriveFromKeyPair(stdKp)

        // The fee check looks at the legacy address's TRX, not its token balance; under 5_000_000
        // sun the call returns needsTrxForFee=true with nothing built, and a failed lookup counts
        // as 0 and lands here too.
        val trxBal = try { getTrxBalance(fromAddr) } catch (_: Exception) { 0L }
        if (trxBal < MIN_TRX_FOR_TRC20_SUN) {
            return@withContext TronSweepResult(false, fromAddress = fromAddr, toAddress = toAddr,
                needsTrxForFee = true, message = "Insufficient TRX for network fee")
        }

        // The recipient's 20 address bytes (40 hex chars, without the 41 prefix) are left-padded
        // with zeros to one 32-byte ABI word.
        val paramToHex = hexFromTronAddress(toAddr).takeLast(40).padStart(64, '0')
        // amount comes from the caller and is not read from the chain; 1_000_000 becomes "f4240"
        // padded to 64 hex characters, so parameter is two 32-byte words, 128 hex characters.
        val amountHex = amount.toString(16).padStart(64, '0')
        val parameter = paramToHex + amountHex
        val createBody = JSONObject().apply {
            put("contract_address", hexFromTronAddress(contractAddress))
            // parameter holds only the encoded arguments; the function is named by this signature
            // text.
            put("function_selector", "transfer(address,uint256)")
            put("parameter", parameter)
            put("fee_limit", FEE_LIMIT)
            put("owner_address", hexFromTronAddress(fromAddr))
        }.toString()
        val unsignedTx = post("$tronGridUrl/wallet/triggersmartcontract", createBody)
            ?: return@withContext TronSweepResult(false, fromAddress = fromAddr, toAddress = toAddr,
                message = "Failed to build TRC20 sweep tx")
        // The contract-call reply can wrap the unsigned transaction under "transaction"; otherwise
        // the top-level object is used as the transaction.
        val txObj = if (unsignedTx.has("transaction")) unsignedTx.getJSONObject("transaction") else unsignedTx
        if (!txObj.has("raw_data_hex")) return@withContext TronSweepResult(false, fromAddress = fromAddr, toAddress = toAddr,
            message = "Failed to build TRC20 sweep tx")
        val signed = signTransaction(txObj, legCreds.ecKeyPair)
        Log.d(TAG, "TRC20 sweep[dryRun=$dryRun]: ${fromAddr.take(6)}… → ${toAddr.take(6)}…")

        if (dryRun) TronSweepResult(true, fromAddress = fromAddr, toAddress = toAddr,
            signedTxJson = signed.toString(), broadcasted = false, message = "Constructed (not broadcast)")
        else { val br = broadcastTransaction(signed); TronSweepResult(br.success, fromAddress = fromAddr, toAddress = toAddr,
            txId = br.txId, signedTxJson = signed.toString(), broadcasted = br.success, message = br.message) }
    }

    // ── TRC20 via TronGrid HTTP API ──────────────────────────────────────────

    suspend fun sendTrc20(
        contractAddress: String,
        toAddress: String,
        amount: BigInteger,
        accountIndex: Int = 0,
    ): TronTxResult = withContext(Dispatchers.IO) {
        val credentials = walletManager.getCredentials(accountIndex)
            ?: return@withContext TronTxResult(false, message = "No wallet credentials")
        val fromAddress = deriveFromKeyPair(credentials.ecKeyPair)

        // If toAddress is Base58 with a bad checksum or prefix, hexFromTronAddress throws
        // IllegalArgumentException out of this call instead of returning a failed result.
        val paramToHex = hexFromTronAddress(toAddress).takeLast(40).padStart(64, '0')
        val amountHex = amount.toString(16).padStart(64, '0')
        val parameter = paramToHex + amountHex

        val createBody = JSONObject().apply {
            put("contract_address", hexFromTronAddress(contractAddress))
            put("function_selector", "transfer(address,uint256)")
            put("parameter", parameter)
            put("fee_limit", FEE_LIMIT)
            put("owner_address", hexFromTronAddress(fromAddress))
        }.toString()

        val unsignedTx = post("$tronGridUrl/wallet/triggersmartcontract", createBody)
            ?: return@withContext TronTxResult(false, message = "Failed to build TRC20 tx")

        // Same unwrapping as in the TRC20 sweep: use the "transaction" object when present.
        val txObj = if (unsignedTx.has("transaction")) unsignedTx.getJSONObject("transaction") else unsignedTx
        if (!txObj.has("raw_data_hex")) return@withContext TronTxResult(false, message = "Failed to build TRC20 tx")
        val signed = signTransaction(txObj, credentials.ecKeyPair)
        broadcastTransaction(signed)
    }

    /**
     * TRC20 counterpart of sendTrxStandard: the standard key pair signs, and the call runs only
     * while standard sending is enabled.
     */
    suspend fun sendTrc20Standard(
        contractAddress: String, toAddress: String, amount: BigInteger,
        accountIndex: Int = 0, addressIndex: Int = 0,
    ): TronTxResult = withContext(Dispatchers.IO) {
        if (!standardizationManager.enabled) return@withContext TronTxResult(false, message = "Standard wallet sending is disabled")
        val kp = walletManager.getStandardTronKeyPair(accountIndex, addressIndex)
            ?: return@withContext TronTxResult(false, message = "No wallet credentials")
        val fromAddress = deriveFromKeyPair(kp)

        val paramToHex = hexFromTronAddress(toAddress).takeLast(40).padStart(64, '0')
        val amountHex = amount.toString(16).padStart(64, '0')
        val parameter = paramToHex + amountHex
        val createBody = JSONObject().apply {
            put("contract_address", hexFromTronAddress(contractAddress))
            put("function_selector", "transfer(address,uint256)")
            put("parameter", parameter)
            put("fee_limit", FEE_LIMIT)
            put("owner_address", hexFromTronAddress(fromAddress))
        }.toString()
        val unsignedTx = post("$tronGridUrl/wallet/triggersmartcontract", createBody)
            ?: return@withContext TronTxResult(false, message = "Failed to build TRC20 tx")
        val txObj = if (unsignedTx.has("transaction")) unsignedTx.getJSONObject("transaction") else unsignedTx
        if (!txObj.has("raw_data_hex")) return@withContext TronTxResult(false, message = "Failed to build TRC20 tx")
        val signed = signTransaction(txObj, kp)
        broadcastTransaction(signed)
    }

    // ── Balance queries ───────────────────────────────────────────────────────

    suspend fun getTrxBalance(tronAddress: String): Long = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                put("address", hexFromTronAddress(tronAddress))
                // visible=false matches the hex address form sent above.
                put("visible", false)
            }.toString()
            // A reply without "balance" and any failure both give 0, so 0 does not tell an empty
            // account from an unreachable node.
            post("$tronGridUrl/wallet/getaccount", body)?.optLong("balance", 0L) ?: 0L
        } catch (e: Exception) {
            Log.w(TAG, "getTrxBalance: ${e.message}"); 0L
        }
    }

    /**
     * TRC20 balanceOf(address). Uses HTTP POST to TronGrid's
     * /wallet/triggerconstantcontract, a read-only call.
     */
    suspend fun getTrc20Balance(contractAddress: String, tronAddress: String): BigInteger =
        withContext(Dispatchers.IO) {
            try {
                // The same 32-byte address word used by the transfer calls.
                val addrHex = hexFromTronAddress(tronAddress).takeLast(40).padStart(64, '0')
                val body = JSONObject().apply {
                    put("contract_address", hexFromTronAddress(contractAddress))
                    put("function_selector", "balanceOf(address)")
                    put("parameter", addrHex)
                    put("owner_address", hexFromTronAddress(tronAddress))
                }.toString()
                // triggerconstantcontract only evaluates the call; nothing is signed or broadcast.
                val resp = post("$tronGridUrl/wallet/triggerconstantcontract", body)
                    ?: return@withContext BigInteger.ZERO
                // A missing constant_result gives null and so zero; an empty array makes
                // getString(0) throw JSONException, which the catch turns into zero.
                val hexResult = resp.optJSONArray("constant_result")?.getString(0)
                if (hexResult.isNullOrBlank() || hexResult == "0".repeat(64)) {
                    BigInteger.ZERO
                } else {
                    // Strip leading zeros for BigInteger parse
                    val trimmed = hexResult.trimStart('0').ifEmpty { "0" }
                    // Example: a word ending in "0f4240" trims to "f4240" and parses to 1_000_000
                    // base units.
                    BigInteger(trimmed, 16)
                }
            } catch (e: Exception) {
                Log.w(TAG, "getTrc20Balance: ${e.message}"); BigInteger.ZERO
            }
        }

    // ── TronGrid raw signing ─────────────────────────────────────────────────

    private fun signTransaction(txJson: JSONObject, keyPair: ECKeyPair): JSONObject {
        // Only the bytes of raw_data_hex are hashed and signed; other fields, such as txID, are
        // copied through unchanged.
        val rawDataHex = txJson.getString("raw_data_hex")
        val rawBytes = rawDataHex.decodeHex()
        val digest = sha256(rawBytes)

        // HMacDSAKCalculator derives the nonce from the key and digest with HMAC-SHA256, so the
        // same raw data and key always give the same signature.
        val signer = ECDSASigner(HMacDSAKCalculator(DigestFactory.createSHA256()))
        val privParams = ECPrivateKeyParameters(keyPair.privateKey, secp256k1)
        signer.init(true, privParams)
        val signature = signer.generateSignature(digest)
        val r = signature[0]
        var s = signature[1]

        // Low-s form: an s above n/2 becomes n - s, which is equally valid; this must come before
        // findRecoveryId because flipping s changes which recovery id recovers the key.
        if (s > secp256k1.n.shiftRight(1)) s = secp256k1.n - s

        val recId = findRecoveryId(digest, r, s, keyPair)
        // Layout is r (32 bytes), s (32 bytes), then recId (1 byte): 65 bytes, which toHex turns
        // into 130 hex characters.
        val sigBytes = ByteArray(65)
        r.toByteArray32().copyInto(sigBytes, 0)
        s.toByteArray32().copyInto(sigBytes, 32)
        sigBytes[64] = recId.toByte()

        // The toString round trip copies the object, so the caller's unsigned transaction is left
        // untouched.
        val signedTx = JSONObject(txJson.toString())
        signedTx.put("signature", JSONArray().apply { put(sigBytes.toHex()) })
        return signedTx
    }

    /**
     * Tries ids 0 and 1, choosing the even or the odd y for the point whose x is r, and returns
     * the first whose recovered key equals the signer's public key; if neither matches it returns
     * 0.
     */
    private fun findRecoveryId(hash: ByteArray, r: BigInteger, s: BigInteger, keyPair: ECKeyPair): Int {
        for (recId in 0 until 2) {
            val recoveredKey = recoverPublicKey(hash, r, s, recId) ?: continue
            if (recoveredKey == keyPair.publicKey) return recId
        }
        return 0
    }

    private fun recoverPublicKey(hash: ByteArray, r: BigInteger, s: BigInteger, recId: Int): BigInteger? {
        return try {
            val curve = secp256k1.curve
            val n = secp256k1.n

            // With recId 0 or 1, recId / 2 is 0, so x is just r; an x at or above the field prime
            // has no curve point and yields null.
            val x = r + BigInteger.valueOf(recId.toLong() / 2) * n
            val p = curve.field.characteristic
            if (x >= p) return null

            // Compressed point encoding: 0x02 selects even y, 0x03 odd y, followed by the 32-byte
            // x.
            val prefix = (0x02 + (recId and 1)).toByte()
            val rPoint = (curve).decodePoint(byteArrayOf(prefix) + x.toByteArray32())

            // Computes Q = r⁻¹(sR − eG) mod n; n − e % n stands for −e, kept positive because rem
            // here maps to BigInteger.mod.
            val e = BigInteger(1, hash)
            val rInv = r.modInverse(n)
            val q = rPoint.multiply(rInv.multiply(s).mod(n))
                .add(secp256k1.g.multiply(rInv.multiply(n - e % n).mod(n)))

            // The uncompressed encoding is 0x04 followed by x and y; dropping the first byte
            // leaves the 64-byte x‖y integer compared with keyPair.publicKey.
            val encoded = q.getEncoded(false)
            BigInteger(1, encoded.copyOfRange(1, encoded.size))
        } catch (_: Exception) { null }
    }

    // ── Migration sweep result ───────────────────────────────────────────────

    /**
     * Result of a single Tron sweep call.
     */
    data class TronSweepResult(
        val success: Boolean,
        val fromAddress: String = "",
        val toAddress: String = "",
        val sweptSun: Long = 0L,
        val txId: String = "",
        val signedTxJson: String = "",
        val broadcasted: Boolean = false,
        val needsTrxForFee: Boolean = false,
        val message: String = "",
    )

    /** TRC20 sweep isn't reliable without enough TRX for energy/bandwidth. */
    private val MIN_TRX_FOR_TRC20_SUN = 5_000_000L  // 5 TRX

    /**
     * txId is filled only after a successful broadcast; message carries the failure reason
     * otherwise.
     */
    data class TronTxResult(
        val success: Boolean, val txId: String = "", val message: String = "",
    )

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun hexFromTronAddress(address: String): String {
        /**
         * Text starting with "0x" or "41" is returned as-is with no check; anything else must be
         * valid Base58Check.
         */
        if (address.startsWith("0x") || address.startsWith("41")) return address
        val decoded = base58Decode(address)
        /**
         * 25 bytes are the 1 prefix byte, 20 address bytes and 4 checksum bytes.
         */
        require(decoded.size == 25 && decoded[0] == TRX_MAINNET_PREFIX) { "invalid Tron address format" }
        val payload = decoded.copyOf(21)
        val md = MessageDigest.getInstance("SHA-256")
        val checksum = md.digest(md.digest(payload)).copyOf(4)
        /**
         * Recomputes the double SHA-256 over the first 21 bytes and compares its first 4 bytes
         * with the last 4, so a mistyped character fails here with IllegalArgumentException.
         */
        require(checksum.contentEquals(decoded.copyOfRange(21, 25))) { "Tron address checksum mismatch" }
        /**
         * Yields 42 lowercase hex characters beginning with "41".
         */
        return payload.toHex()
    }

    /**
     * Blocking call; every caller already runs on Dispatchers.IO.
     */
    private fun post(url: String, body: String): JSONObject? {
        return try {
            val request = Request.Builder()
                .url(url)
                .post(body.toRequestBody(JSON_MEDIA_TYPE))
                .addHeader("Accept", "application/json")
                .build()
            val response = httpClient.newCall(request).execute()
            // A missing body gives null; a body that is not a JSON object throws JSONException,
            // which the catch below turns into null.
            response.body?.string()?.let { JSONObject(it) }
        } catch (e: Exception) {
            Log.w(TAG, "HTTP POST $url: ${e.message}")
            null
        }
    }

    private fun broadcastTransaction(signedTx: JSONObject): TronTxResult {
        return try {
            val resp = post("$tronGridUrl/wallet/broadcasttransaction", signedTx.toString())
                ?: return TronTxResult(false, message = "Broadcast request failed")
            // Success rests only on the node's "result" flag.
            if (resp.optBoolean("result", false)) {
                // The id comes from the signed transaction that the create call returned, not from
                // the broadcast reply, and is "" if that field is absent.
                val txId = signedTx.optString("txID", "")
                Log.d(TAG, "Tron tx broadcast: $txId")
                TronTxResult(true, txId = txId)
            } else {
                // The node's "message" field becomes the failure reason, with a fixed fallback
                // when it is missing.
                val msg = resp.optString("message", "Unknown error")
                Log.w(TAG, "Tron broadcast failed: $msg")
                TronTxResult(false, message = msg)
            }
        } catch (e: Exception) {
            TronTxResult(false, message = e.message ?: "Broadcast error")
        }
    }

    private fun sha256(input: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(input)

    /**
     * Example: an r with its top bit set yields 33 bytes from toByteArray because of a leading
     * 0x00 sign byte, trimmed to the last 32; a shorter value is left-padded with zero bytes.
     */
    private fun BigInteger.toByteArray32(): ByteArray {
        val raw = toByteArray()
        return when {
            raw.size < 32 -> ByteArray(32 - raw.size) + raw
            raw.size > 32 -> raw.copyOfRange(raw.size - 32, raw.size)
            else -> raw
        }
    }

    /**
     * %02x prints a negative Byte as its unsigned value, e.g. -1 as "ff", so every byte becomes
     * exactly two characters.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    /**
     * Odd-length input gets a leading '0', so "abc" becomes [0x0a, 0xbc]; input must be bare hex,
     * as any other character makes toInt(16) throw NumberFormatException.
     */
    private fun String.decodeHex(): ByteArray {
        val clean = if (this.length % 2 == 1) "0$this" else this
        val bytes = ByteArray(clean.length / 2)
        for (i in bytes.indices) bytes[i] = clean.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        return bytes
    }

    /**
     * Repeated division by 58 emits digits least significant first, then one '1' for each leading
     * zero byte, then the string is reversed; for [0x00, 0x01], 1 gives "2", the zero byte adds
     * "1", and reversing gives "12".
     */
    private fun base58Encode(input: ByteArray): String {
        val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"
        var num = BigInteger(1, input)
        val sb = StringBuilder()
        val base = BigInteger.valueOf(58)
        while (num > BigInteger.ZERO) {
            val (q, r) = num.divideAndRemainder(base)
            sb.append(ALPHABET[r.toInt()])
            num = q
        }
        for (b in input) { if (b != 0.toByte()) break; sb.append('1') }
        return sb.reverse().toString()
    }

    /**
     * Each character's alphabet index is folded in as num * 58 + i, and each leading '1' becomes a
     * zero byte; "12" gives num 1, so [0x01], then [0x00, 0x01].
     */
    private fun base58Decode(input: String): ByteArray {
        val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"
        var num = BigInteger.ZERO
        val base = BigInteger.valueOf(58)
        for (c in input) {
            val i = ALPHABET.indexOf(c)
            require(i >= 0) { "Invalid Base58 character: $c" }
            num = num * base + BigInteger.valueOf(i.toLong())
        }
        // toByteArray is two's complement, so a value with its top bit set gains a leading 0x00; a
        // Tron address starts with 0x41, whose top bit is clear, so its decoding stays at 25
        // bytes.
        val bytes = num.toByteArray()
        val leadingZeros = input.takeWhile { it == '1' }.length
        return ByteArray(leadingZeros) + bytes
    }

    // BigInteger operators; rem uses mod, so the result is never negative.
    private operator fun BigInteger.plus(other: BigInteger): BigInteger = this.add(other)

    private operator fun BigInteger.minus(other: BigInteger): BigInteger = this.subtract(other)

    private operator fun BigInteger.times(other: BigInteger): BigInteger = this.multiply(other)

    private operator fun BigInteger.rem(other: BigInteger): BigInteger = this.mod(other)

    private operator fun BigInteger.compareTo(other: BigInteger): Int = this.compareTo(other)
}
