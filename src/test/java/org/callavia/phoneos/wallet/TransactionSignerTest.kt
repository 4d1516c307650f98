/*
 * Checks TransactionSigner's ERC-20 send and its heartbeat against a MockWebServer acting as an
 * EVM JSON-RPC node, with the request path choosing the chain's behaviour. The signer queries the
 * nonce, gas estimate, gas price and latest block, signs, and then posts eth_sendRawTransaction.
 * The route keeps each raw transaction in sent, so the tests can decode what was signed. Only
 * /c137 reports a base fee, so it gets an EIP-1559 transaction while /c8004 gets legacy gas;
 * /reverts makes gas estimation fail.
 */
package org.callavia.phoneos.wallet

import java.math.BigInteger
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer
import org.callavia.phoneos.wallet.ChainTestKit.route
import org.callavia.phoneos.wallet.ChainTestKit.rpcResult
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.web3j.abi.FunctionEncoder
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.Utf8String
import org.web3j.crypto.Credentials
import org.web3j.crypto.SignedRawTransaction
import org.web3j.crypto.TransactionDecoder
import org.web3j.crypto.transaction.type.Transaction1559
import org.web3j.protocol.Web3j
import org.web3j.protocol.exceptions.TransactionException
import org.web3j.protocol.http.HttpService

// The signer takes the Web3j it talks to; each chain's RPC here is a path on the local server.
@RunWith(RobolectricTestRunner::class)
class TransactionSignerTest {

    private val server = MockWebServer().apply { start() }
    /**
     * Signed raw transactions in the order they were sent, appended on the server thread under the
     * list's lock.
     */
    private val sent = mutableListOf<String>()
    private val credentials = Credentials.create("4c0ab6625fdd4b97f9725e3f91fdaabefeb6d482746a4af40f53399132fc61c1")
    private val gwei = BigInteger.valueOf(1_000_000_000L)

    @After
    fun tearDown() = server.shutdown()

    init {
        server.route { req, body ->
            val eip1559 = req.path == "/c137"
            // Each matched method is wrapped as a JSON-RPC result that echoes the request id; the
            // reverting estimate returns an error object instead.
            rpcResult(body, when (JSONObject(body).getString("method")) {
                "eth_getTransactionCount" -> "0x5"
                "eth_estimateGas" -> if (req.path != "/reverts") "0xc350" else return@route ChainTestKit.json(JSONObject()
                    .put("jsonrpc", "2.0").put("id", JSONObject(body).opt("id"))
                    .put("error", JSONObject().put("code", 3).put("message", "execution reverted")).toString())
                "eth_gasPrice" -> "0x4a817c800"
                "eth_getBlockByNumber" -> JSONObject().put("number", "0x10").put("hash", "0x" + "ab".repeat(32))
                    .put("transactions", org.json.JSONArray()).apply { if (eip1559) put("baseFeePerGas", "0x3b9aca00") }
                "eth_sendRawTransaction" -> { synchronized(sent) { sent += JSONObject(body).getJSONArray("params").getString(0) }; "0x" + "cd".repeat(32) }
                else -> return@route null
            })
        }
    }

    /**
     * A new Web3j for each call, whose URL path picks the scripted node behaviour.
     */
    private fun web3(path: String): Web3j = Web3j.build(HttpService(server.url(path).toString(), OkHttpClient()))

    @Test
    fun erc20SendEstimatesGasAndSignsAnEip1559Transfer() = runBlocking {
        val token = "0xdac17f958d2ee523a2206206994597c13d831ec7"
        val result = TransactionSigner().sendErc20(web3("/c137"), credentials, token,
            "0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed", BigInteger.valueOf(1_000_000), chainId = 137L)

        assertEquals(TransactionSigner.TxStatus.PENDING, result.status)
        assertEquals("0x" + "cd".repeat(32), result.hash)
        // Decoding the single broadcast transaction recovers its sender from the signature.
        val tx = TransactionDecoder.decode(sent.single()) as SignedRawTransaction
        assertEquals(credentials.address, tx.from)
        assertEquals(137L, (tx.transaction as Transaction1559).chainId)
        assertEquals(token, tx.to)
        // The nonce of 5 comes from eth_getTransactionCount.
        assertEquals(BigInteger.valueOf(5), tx.nonce)
        // eth_estimateGas 50 000 + 20 %; max fee = 2 × 1 gwei base fee + 2 gwei tip.
        assertEquals(BigInteger.valueOf(60_000), tx.gasLimit)
        assertEquals(gwei.multiply(BigInteger.valueOf(4)), (tx.transaction as Transaction1559).maxFeePerGas)
        // The data starts with the ERC-20 transfer selector.
        assertTrue(tx.data.startsWith("a9059cbb"))
        // 60,000 gas × 4 gwei max fee = 240,000 gwei.
        assertEquals(240_000L, result.gasEstimateGwei)

        // A transfer that the node's estimate says would revert is not sent.
        assertThrows(TransactionException::class.java) {
            runBlocking { TransactionSigner().sendErc20(web3("/reverts"), credentials, token,
                "0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed", BigInteger.valueOf(1_000_000), chainId = 137L) }
        }
        // Still only one broadcast: the reverting attempt never reached eth_sendRawTransaction.
        assertEquals(1, sent.size)
    }

    @Test
    fun heartbeatRecordsBehaviourOnTheProbeChainWithLegacyGas() = runBlocking {
        val result = TransactionSigner().emitHeartbeat(web3("/c8004"), credentials)

        assertEquals(TransactionSigner.TxStatus.PENDING, result.status)
        val tx = TransactionDecoder.decode(sent.single()) as SignedRawTransaction
        // This block has no base fee, so the transaction is legacy and carries chain ID 8004 in
        // its signature.
        assertEquals(8004L, tx.chainId)
        assertEquals("0x4d9d2C2c0d3e8aD901F13794e0C7b6c7cE0B8E5a".lowercase(), tx.to.lowercase())
        // The limit is 80,000 gas, not the 60,000 that estimate plus 20% gives on the ERC-20 path.
        assertEquals(BigInteger.valueOf(80_000), tx.gasLimit)
        // The legacy gas price is the node's eth_gasPrice of 20 gwei.
        assertEquals(gwei.multiply(BigInteger.valueOf(20)), tx.gasPrice)
        // The data must be exactly the ABI encoding of recordBehavior("heartbeat").
        val call = FunctionEncoder.encode(Function("recordBehavior", listOf(Utf8String("heartbeat")), emptyList()))
        assertEquals(call.removePrefix("0x"), tx.data.removePrefix("0x"))
    }
}
