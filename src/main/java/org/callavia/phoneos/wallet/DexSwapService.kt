/*
 * Fetches the list of DEX routers and swap quotes from a remote wallet backend over HTTP, and maps
 * the JSON replies into the two data classes. Both calls run blocking OkHttp requests on the IO
 * dispatcher. They share one client, built once in init from the injected client with 15-second
 * connect and 30-second read timeouts. Any exception is swallowed: the list call returns an empty
 * list and the quote call returns null.
 */
package org.callavia.phoneos.wallet

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * DEX 兑换 API 客户端
 */
@Singleton
class DexSwapService @Inject constructor(
    private val baseHttpClient: OkHttpClient,
) {
    private val baseUrl: String
    private val client: OkHttpClient

    init {
        // Drops the last path segment of the fixed endpoint and appends the wallet path, so every
        // request goes to that base followed by dex/list or dex/quote.
        val base = "https://rpc.wallet-node.example/faucet/claim".substringBeforeLast("/")
        baseUrl = "$base/wallet"
        // The new client keeps the injected client's settings and changes only the two timeouts.
        client = baseHttpClient.newBuilder()
            .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .build()
    }

    /**
     * Amounts, impact and fee stay as server-formatted strings; the four tx fields are null when
     * the reply carries no txData object.
     */
    data class SwapQuote(
        val id: String,
        val chainKey: String,
        val dexName: String,
        val tokenInSymbol: String,
        val tokenOutSymbol: String,
        val amountInDisplay: String,
        val amountOutDisplay: String,
        val priceImpact: String,
        val fee: String,
        val slippage: Double,
        val txTo: String?,
        val txData: String?,
        val txValue: String?,
        val txGasLimit: String?,
    )

    data class DexInfo(
        val chainKey: String,
        val chainId: Int,
        val name: String,
        val routerAddress: String,
    )

    suspend fun getDexList(): List<DexInfo> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("$baseUrl/dex/list").get().build()
            // A missing body becomes an empty object, which has no dexes array and so yields an
            // empty list.
            val body = client.newCall(req).execute().body?.string() ?: "{}"
            val json = JSONObject(body)
            val arr = json.optJSONArray("dexes") ?: return@withContext emptyList()
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // The opt getters fill absent keys with defaults instead of throwing, so a partial
                // entry still produces a DexInfo.
                DexInfo(
                    chainKey = o.optString("chainKey"),
                    chainId = o.optInt("chainId"),
                    name = o.optString("name"),
                    routerAddress = o.optString("routerAddress"),
                )
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Caller slippage defaults to 0.5 and is posted unchanged, and the server's reply decides the
     * quote's final values.
     */
    suspend fun getQuote(
        chainKey: String, tokenIn: String, tokenOut: String,
        amountIn: String, slippage: Double = 0.5, recipient: String? = null,
    ): SwapQuote? = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                put("chainKey", chainKey)
                put("tokenIn", tokenIn)
                put("tokenOut", tokenOut)
                put("amountIn", amountIn)
                put("slippage", slippage)
                // The recipient key is left out entirely when no recipient is given.
                if (recipient != null) put("recipient", recipient)
            }
            val body = json.toString().toRequestBody("application/json".toMediaType())
            val req = Request.Builder().url("$baseUrl/dex/quote").post(body).build()
            val resp = client.newCall(req).execute()
            // A non-2xx status closes the response and returns null, the same as a parse or
            // network failure.
            if (!resp.isSuccessful) { resp.close(); return@withContext null }

            val result = JSONObject(resp.body?.string() ?: "{}")
            val txData = result.optJSONObject("txData")
            SwapQuote(
                id = result.optString("id"),
                chainKey = result.optString("chainKey"),
                dexName = result.optString("dexName"),
                tokenInSymbol = result.optJSONObject("tokenIn")?.optString("symbol") ?: "",
                tokenOutSymbol = result.optJSONObject("tokenOut")?.optString("symbol") ?: "",
                amountInDisplay = result.optString("amountInDisplay"),
                amountOutDisplay = result.optString("amountOutDisplay"),
                priceImpact = result.optString("priceImpact"),
                fee = result.optString("fee"),
                slippage = result.optDouble("slippage", 0.5),
                txTo = txData?.optString("to"),
                txData = txData?.optString("data"),
                txValue = txData?.optString("value"),
                txGasLimit = txData?.optString("gasLimit"),
            )
        } catch (_: Exception) { null }
    }
}
