/*
 * Checks Tron and Solana sending against a MockWebServer whose routes record each posted body in
 * posted. A Tron send asks TronGrid to build the transaction, signs the returned raw_data_hex
 * locally and posts it for broadcast. The tests recover the signer's address from each broadcast
 * signature to see which key was used. A Solana transfer is built and signed locally from a served
 * blockhash, then posted with sendTransaction. With standardization off, the standard-path sends
 * fail and nothing more is broadcast.
 */
package org.callavia.phoneos.wallet

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer
import org.bitcoinj.core.Base58
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.callavia.phoneos.wallet.ChainTestKit.json
import org.callavia.phoneos.wallet.ChainTestKit.route
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

@RunWith(RobolectricTestRunner::class)
class TronAndSolanaSignerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer().apply { start() }
    /**
     * Shared with the signers; the tests turn enabled off to check that the standard paths refuse
     * to send.
     */
    private val std = WalletStandardizationManager(context)
    private val wallet = runBlocking { ChainTestKit.wallet(context) }
    /**
     * Request bodies keyed by path, or by send for Solana, appended on the server thread.
     */
    private val posted = mutableMapOf<String, MutableList<JSONObject>>()

    @After
    fun tearDown() = server.shutdown()

    private fun record(path: String, body: String) = synchronized(posted) {
        posted.getOrPut(path) { mutableListOf() } += JSONObject(body)
    }

    @Test
    fun tronSendSignsRawDataWithTheLegacyKeyAndStandardSendWithTheBip44Key() = runBlocking {
        // A fixed hex string that the server hands back as raw_data_hex; signerOf hashes these
        // bytes.
        val rawHex = "0a02abcd2208deadbeefcafef00d"
        server.route { req, body ->
            when (req.path) {
                "/wallet/createtransaction", "/wallet/triggersmartcontract" -> {
                    record(req.path!!, body)
                    // txID and raw_data_hex appear both nested and at top level, so the reply fits
                    // either shape.
                    json("""{"transaction":{"txID":"tx-1","raw_data_hex":"$rawHex"},"txID":"tx-1","raw_data_hex":"$rawHex"}""")
                }
                "/wallet/broadcasttransaction" -> { record(req.path!!, body); json("""{"result":true}""") }
                else -> null
            }
        }
        val tron = TronTransactionSigner(wallet, OkHttpClient(), std)
        tron.tronGridUrl = server.url("/").toString().trimEnd('/')

        // sendTrx signs with the legacy key, as the owner-address and signer checks below show.
        val trx = tron.sendTrx(ChainTestKit.TRON_STANDARD, 2_500_000L, 0)
        assertTrue(trx.message, trx.success)
        assertEquals("tx-1", trx.txId)
        val create = posted.getValue("/wallet/createtransaction").single()
        // Legacy owner = 0x41 + the EVM address of the same key.
        assertEquals("41" + ChainTestKit.ETH.substring(2).lowercase(), create.getString("owner_address"))
        // The amount in sun is passed through unchanged.
        assertEquals(2_500_000L, create.getLong("amount"))
        // The first broadcast belongs to the TRX send.
        val legacySigner = signerOf(posted.getValue("/wallet/broadcasttransaction")[0], rawHex)
        assertEquals(ChainTestKit.ETH.lowercase(), legacySigner)

        val usdt = "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t"
        assertTrue(tron.sendTrc20Standard(usdt, ChainTestKit.TRON_STANDARD, BigInteger.valueOf(1_000_000), 0).success)
        val call = posted.getValue("/wallet/triggersmartcontract").single()
        assertEquals("transfer(address,uint256)", call.getString("function_selector"))
        // A fee limit of 40,000,000 sun is set on the TRC-20 call.
        assertEquals(40_000_000L, call.getLong("fee_limit"))
        // 1,000,000 is f4240 in hex, the amount word that ends the parameter.
        assertTrue(call.getString("parameter").endsWith("f4240"))
        val standardKp = wallet.getStandardTronKeyPair(0, 0)!!
        // The recipient's ABI word holds its 20 address bytes, without Tron's 0x41 prefix.
        assertEquals("0".repeat(24) + Keys.getAddress(standardKp), call.getString("parameter").take(64))
        // The second broadcast, from the TRC-20 call, is signed by the standard BIP44 key.
        assertEquals("0x" + Keys.getAddress(standardKp), signerOf(posted.getValue("/wallet/broadcasttransaction")[1], rawHex))
        assertEquals(ChainTestKit.TRON_STANDARD, tron.getTronAddressStandard(0))

        std.enabled = false
        // With standardization off, no third broadcast is made.
        assertFalse(tron.sendTrxStandard(ChainTestKit.TRON_STANDARD, 1L, 0).success)
        assertEquals(2, posted.getValue("/wallet/broadcasttransaction").size)
    }

    /** Address recovered from the 65-byte r‖s‖v signature over sha256(raw_data). */
    private fun signerOf(signedTx: JSONObject, rawHex: String): String {
        // 65 bytes: r in 0..32, s in 32..64, then a recovery id in the last byte.
        val sig = Numeric.hexStringToByteArray(signedTx.getJSONArray("signature").getString(0))
        assertEquals(65, sig.size)
        val digest = MessageDigest.getInstance("SHA-256").digest(Numeric.hexStringToByteArray(rawHex))
        // web3j expects v as 27 or 28, so 27 is added to the 0 or 1 recovery id.
        val data = Sign.SignatureData((sig[64] + 27).toByte(), sig.copyOfRange(0, 32), sig.copyOfRange(32, 64))
        return "0x" + Keys.getAddress(Sign.signedMessageHashToKey(digest, data))
    }

    @Test
    fun solanaTransferIsSignedByTheStandardKeyAndBroadcast() = runBlocking {
        // 32 bytes of 7s, Base58-encoded, served as the latest blockhash.
        val blockhash = Base58.encode(ByteArray(32) { 7 })
        server.route { _, body ->
            val rpc = JSONObject(body)
            when (rpc.optString("method")) {
                "getLatestBlockhash" -> ChainTestKit.rpcResult(body, JSONObject().put("value", JSONObject().put("blockhash", blockhash)))
                "sendTransaction" -> { record("send", body); ChainTestKit.rpcResult(body, "sig-1") }
                else -> null
            }
        }
        val sol = SolanaTransactionSigner(wallet, OkHttpClient(), std)
        // The Solana RPC URL is otherwise fixed, so this test hook points it at the server.
        sol.overrideRpcUrlForTest(server.url("/").toString())
        val to = Base58.encode(ByteArray(32) { 9 })

        val base64 = sol.buildTransferTx(to, 1_500_000L, 0)!!
        val tx = Base64.decode(base64, Base64.NO_WRAP)
        // The first byte is the signature count, 1 for a single signer.
        assertEquals(1, tx[0].toInt())
        // Bytes 1..65 are the Ed25519 signature; everything after them is the signed message.
        val signature = tx.copyOfRange(1, 65)
        val message = tx.copyOfRange(65, tx.size)
        val from = Base58.decode(ChainTestKit.SOL)
        // Verifies with the sender's public key, decoded from its Base58 address.
        val verifier = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(from, 0)); update(message, 0, message.size) }
        assertTrue(verifier.verifySignature(signature))
        // Message: header(3), 3 keys [from, to, system], blockhash, then one transfer instruction.
        assertArrayEquals(from, message.copyOfRange(4, 36))
        assertArrayEquals(Base58.decode(to), message.copyOfRange(36, 68))
        // A count byte at offset 3 and three 32-byte keys fill 4..100, so the blockhash spans
        // 100..132.
        assertArrayEquals(Base58.decode(blockhash), message.copyOfRange(100, 132))
        // Lamports are the last 8 bytes, little-endian, reversed for BigInteger's big-endian
        // order.
        val lamports = message.copyOfRange(message.size - 8, message.size).reversedArray()
        assertEquals(1_500_000L, BigInteger(1, lamports).toLong())

        val sent = sol.sendRawTransaction(base64)
        assertTrue(sent.success)
        assertEquals("sig-1", sent.signature)
        // The exact signed base64 is posted as the first param of sendTransaction.
        assertEquals(base64, posted.getValue("send").single().getJSONArray("params").getString(0))

        std.enabled = false
        // With standardization off, the send fails and no second sendTransaction is recorded.
        assertFalse(sol.sendRawTransaction(base64).success)
        assertEquals(1, posted.getValue("send").size)
    }
}
