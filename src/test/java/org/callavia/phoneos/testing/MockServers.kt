package org.callavia.phoneos.testing

import java.util.Collections
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * An OkHttpClient that sends every request to this MockWebServer, keeping path and query: for
 * classes whose host is a constant but that take their OkHttpClient from the caller.
 */
fun MockWebServer.routedClient(): OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
    val original = chain.request().url
    val target = url("/").newBuilder()
        .encodedPath(original.encodedPath)
        .encodedQuery(original.encodedQuery)
        .build()
    chain.proceed(chain.request().newBuilder().url(target).build())
}.build()

/** An OkHttpClient whose every call fails, as with no network. */
val offlineClient: OkHttpClient = OkHttpClient.Builder()
    .addInterceptor { throw java.io.IOException("offline") }
    .build()

/**
 * Answers JSON-RPC POSTs: [answer] gets the method and params and returns the raw JSON result,
 * or null for an RPC error. Each request is kept in [calls].
 */
class RpcDispatcher(private val answer: (String, JSONArray) -> String?) : Dispatcher() {
    val calls: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())

    override fun dispatch(request: RecordedRequest): MockResponse {
        val body = JSONObject(request.body.readUtf8())
        calls += body
        val id = body.opt("id")
        val result = answer(body.getString("method"), body.optJSONArray("params") ?: JSONArray())
        val reply = if (result != null) {
            """{"jsonrpc":"2.0","id":$id,"result":$result}"""
        } else {
            """{"jsonrpc":"2.0","id":$id,"error":{"code":-32000,"message":"rejected"}}"""
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(reply)
    }

    fun methods(): List<String> = synchronized(calls) { calls.map { it.getString("method") } }
}

/**
 * A chain RPC on a MockWebServer: nonce 1, gas price 1 gwei, a gas estimate of 21,000, no EIP-1559 block, every raw
 * transaction accepted and kept decoded in [sent]; eth_call is answered by [ethCall] from the
 * target and call data (hex result, or null for an RPC error).
 */
class MockChain(private val ethCall: (to: String, data: String) -> String? = { _, _ -> null }) {
    val sent: MutableList<org.web3j.crypto.SignedRawTransaction> = Collections.synchronizedList(mutableListOf())
    val server = MockWebServer().apply {
        dispatcher = RpcDispatcher { method, params ->
            when (method) {
                "eth_getTransactionCount" -> "\"0x1\""
                "eth_gasPrice" -> "\"0x3b9aca00\""
                "eth_estimateGas" -> "\"0x5208\""
                "eth_sendRawTransaction" -> {
                    sent += org.web3j.crypto.TransactionDecoder.decode(params.getString(0)) as org.web3j.crypto.SignedRawTransaction
                    "\"0x" + "cd".repeat(32) + "\""
                }
                "eth_call" -> {
                    val call = params.getJSONObject(0)
                    ethCall(call.optString("to").lowercase(), call.optString("data").ifEmpty { call.optString("input") })
                        ?.let { "\"$it\"" }
                }
                else -> null
            }
        }
    }
    val url: String = server.url("/").toString()
    val web3j: org.web3j.protocol.Web3j = org.web3j.protocol.Web3j.build(org.web3j.protocol.http.HttpService(url))

    fun close() {
        web3j.shutdown()
        server.shutdown()
    }

    companion object {
        /** ABI-encoded return values, 0x-prefixed. */
        fun abi(vararg values: org.web3j.abi.datatypes.Type<*>): String =
            "0x" + org.web3j.abi.FunctionEncoder.encodeConstructor(values.toList())

        fun selector(signature: String): String = org.web3j.crypto.Hash.sha3String(signature).substring(0, 10)
    }
}

/**
 * The chain RPC of an agent's wallet for [RpcDispatcher]: its PoB score is 87.5 overall (last updated at block 12,345,
 * rank 3 of 40), and 2 coins (2·10^18 of the smallest unit) of rewards are pending.
 */
val pobChainAnswer: (String, JSONArray) -> String? = { method, params ->
    val data = if (method == "eth_call") params.getJSONObject(0).getString("data") else ""
    when {
        method == "web3_clientVersion" -> "\"local\""
        data.startsWith(MockChain.selector("getScore(address)")) -> "\"" + MockChain.abi(
            *listOf(8750L, 9000L, 8000L, 7000L, 6000L, 12_345L, 3L, 40L)
                .map { org.web3j.abi.datatypes.generated.Uint256(it) }.toTypedArray()
        ) + "\""
        data.startsWith(MockChain.selector("pendingRewards(address)")) ->
            "\"" + MockChain.abi(org.web3j.abi.datatypes.generated.Uint256(java.math.BigInteger.TEN.pow(18).shiftLeft(1))) + "\""
        else -> null
    }
}
