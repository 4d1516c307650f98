package org.callavia.phoneos.wallet

import java.util.concurrent.TimeUnit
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
 * 跨链桥 ／ To fetch routes, estimate fees, quote, and manage bridge orders.
 *
 * 支持跨链资产的传送。 ／ Routes, fees, quotes, and order lifecycle.
 *
 * Endpoints:
 *   - GET  ${baseUrl}/bridge/routes          (routes list, no auth)
 *   - POST ${baseUrl}/bridge/estimate        (fee estimate)
 *   - POST ${baseUrl}/bridge/quote           (quote for a bridge intent)
 *   - POST ${baseUrl}/bridge/order           (create order, authed)
 *   - GET  ${baseUrl}/bridge/orders          (order history, authed)
 *   - GET  ${baseUrl}/bridge/{txHash}/status (order status)
 *
 * 失败时为空列表或 null。 Endpoints are best-effort; failures degrade to empty / null.
 */
@Singleton
class BridgeService @Inject constructor(
    private val baseHttpClient: OkHttpClient
) {
    private val baseUrl = "https://rpc.bridge-api.example/wallet"

    /** OkHttp client prepared for bridge calls. */
    private val client: OkHttpClient = baseHttpClient.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** 单条跨链路由信息。 ／ A supported bridge route as returned by the backend. */
    data class BridgeRoute(
        val sourceChainKey: String,
        val sourceChainId: Int,
        val destChainKey: String,
        val destChainId: Int,
        val fee: Double,
        val minAmount: String,
        val enabled: Boolean
    )

    /** 后端的估算响应 ／ Estimate response from the backend. */
    data class BridgeEstimate(
        val fee: String,
        val feeDisplay: String,
        val receive: String,
        val receiveDisplay: String
    )

    /** 报价响应 ／ The server-side quote for a single bridge intent. */
    data class BridgeQuote(
        val provider: String,
        val protocol: String,
        val routeLabel: String,
        val audited: Boolean,
        val sendAmount: String,
        val sendAmountDisplay: String,
        val receiveAmount: String,
        val receiveAmountDisplay: String,
        val exchangeRate: String,
        val serviceFeeDisplay: String,
        val sourceGasDisplay: String,
        val destGasDisplay: String,
        val etaSeconds: Int,
        val etaRangeLow: Int,
        val etaRangeHigh: Int,
        val symbol: String,
        val sourceChainId: Int,
        val destChainId: Int,
        val recipient: String,
        val quoteId: String,
        /** 过期时间 ／ quote expiry */
        val expiresAt: Long
    )

    /** 跨链订单条目 ／ An entry from the bridge order list. */
    data class BridgeOrder(
        val id: String,
        val sourceChainId: Int,
        val destChainId: Int,
        val symbol: String,
        val amountDisplay: String,
        val feeDisplay: String,
        val status: String,
        val sourceTxHash: String?,
        val destTxHash: String?,
        val createdAt: Long
    )

    /** 跨链状态 ／ The states of a cross-chain bridge order. */
    enum class BridgeStatus(val raw: String) {
        SENT("sent"),
        SOURCE_CONFIRMING("source_confirming"),
        RELAYING("relaying"),
        DELIVERED("delivered"),
        REFUNDED("refunded"),
        FAILED("failed"),
        UNKNOWN("unknown");

        companion object {
            /**
             * Matching ignores case, so "Delivered" maps to DELIVERED. A null, empty or
             * unrecognised value maps to UNKNOWN rather than throwing.
             */
            fun from(raw: String?): BridgeStatus =
                values().firstOrNull { it.raw.equals(raw, ignoreCase = true) } ?: UNKNOWN
        }
    }

    /** 轮询的详细跨链状态 ／ Detailed cross-chain status polled from the backend. */
    data class BridgeStatusInfo(
        val txHash: String,
        val status: BridgeStatus,
        val sourceChainId: Int,
        val destChainId: Int,
        val destTxHash: String?,
        val confirmations: Int,
        val confirmationsRequired: Int,
        val updatedAt: Long
    )

    /** 获取可用跨链路由。 失败时返回空列表。 Returns empty list when endpoint is missing or any error. */
    suspend fun getRoutes(): List<BridgeRoute> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$baseUrl/bridge/routes")
                .get()
                .build()
            // execute() blocks the thread, which is why every call runs on Dispatchers.IO.
            // Cancelling the coroutine does not abort a call already inside execute().
            val response = client.newCall(request).execute()
            // The HTTP status code is never inspected; only the body decides the result. A missing
            // body becomes "{}", so every field takes its default. A non-JSON body throws and ends
            // in the catch below.
            val bodyStr = response.body?.string() ?: "{}"
            val json = JSONObject(bodyStr)
            // A missing or non-array "routes" key yields an empty list, the same as a network
            // failure.
            val arr = json.optJSONArray("routes") ?: return@withContext emptyList()
            // parse
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                // Absent keys give optInt 0, optString "", optDouble NaN and optBoolean false. A
                // route without "enabled" is therefore treated as disabled, and one without "fee"
                // carries NaN.
                BridgeRoute(
                    obj.optString("sourceChainKey"),
                    obj.optInt("sourceChainId"),
                    obj.optString("destChainKey"),
                    obj.optInt("destChainId"),
                    obj.optDouble("fee"),
                    obj.optString("minAmount"),
                    obj.optBoolean("enabled")
                )
            }
        } catch (e: Exception) {
            // 出错时为空 ／ any failure — empty fallback
            emptyList()
        }
    }

    /** 获取指定跨链路由的费用和收款估算
     *  ／ Estimate fee and receive amount for a given bridge route. */
    suspend fun estimateFee(
        sourceChainId: Int,
        destChainId: Int,
        amount: String
    ): BridgeEstimate? = withContext(Dispatchers.IO) {
        try {
            val bodyJson = JSONObject().apply {
                put("sourceChainId", sourceChainId)
                put("destChainId", destChainId)
                put("amount", amount)
            }
            val requestBody = bodyJson.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("$baseUrl/bridge/estimate")
                .post(requestBody)
                .build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: "{}"
            val json = JSONObject(bodyStr)
            // An HTTP error status, a body with neither a fee nor a receive amount, or an exception
            // gives null.
            if (!response.isSuccessful || (json.optString("fee").isEmpty() && json.optString("receive").isEmpty())) return@withContext null
            BridgeEstimate(
                json.optString("fee"),
                json.optString("feeDisplay"),
                json.optString("receive"),
                json.optString("receiveDisplay")
            )
        } catch (_: Exception) {
            null
        }
    }

    /** 获取跨链报价 ／ Request a quote for a bridge intent.
     *  Returns null when the backend reports an error or on any failure. */
    suspend fun getQuote(
        sourceChainId: Int,
        destChainId: Int,
        symbol: String,
        amount: String,
        recipient: String
    ): BridgeQuote? = withContext(Dispatchers.IO) {
        try {
            val bodyJson = JSONObject().apply {
                put("sourceChainId", sourceChainId)
                put("destChainId", destChainId)
                put("symbol", symbol)
                put("amount", amount)
                put("recipient", recipient)
            }
            val requestBody = bodyJson.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("$baseUrl/bridge/quote")
                .post(requestBody)
                .build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: "{}"
            val json = JSONObject(bodyStr)
            // "ok", when present, decides; without it a non-null "error" means failure. Otherwise a
            // quote is built, using the defaults below for absent fields.
            if (!json.optBoolean("ok", json.isNull("error"))) {
                return@withContext null
            }
            // Absent fields fall back to the request's own symbol, amount, chains and recipient,
            // or to fixed values: eta 90 s within 60–120 s, and expiresAt 0. quoteId is "" when
            // the backend sends none.
            BridgeQuote(
                provider = json.optString("provider", "stargate"),
                protocol = json.optString("protocol", "LayerZero V2"),
                routeLabel = json.optString("routeLabel", "Stargate 跨链桥"),
                audited = json.optBoolean("audited", true),
                sendAmount = json.optString("sendAmount", amount),
                sendAmountDisplay = json.optString("sendAmountDisplay", amount),
                receiveAmount = json.optString("receiveAmount"),
                receiveAmountDisplay = json.optString("receiveAmountDisplay"),
                exchangeRate = json.optString("exchangeRate"),
                serviceFeeDisplay = json.optString("serviceFeeDisplay"),
                sourceGasDisplay = json.optString("sourceGasDisplay"),
                destGasDisplay = json.optString("destGasDisplay"),
                etaSeconds = json.optInt("etaSeconds", 90),
                etaRangeLow = json.optInt("etaRangeLow", 60),
                etaRangeHigh = json.optInt("etaRangeHigh", 120),
                symbol = json.optString("symbol", symbol),
                sourceChainId = json.optInt("sourceChainId", sourceChainId),
                destChainId = json.optInt("destChainId", destChainId),
                recipient = json.optString("recipient", recipient),
                quoteId = json.optString("quoteId"),
                expiresAt = json.optLong("expiresAt", 0L)
            )
        } catch (_: Exception) {
            null
        }
    }

    /** 提交跨链订单。
     *
     * Returns [BridgeOrder] or null on any failure.
     *
     * @param recipient 收款地址, sent only when given.
     * @param quoteId id of a quote from `/bridge/quote`, sent only when given. */
    suspend fun createOrder(
        token: String,
        sourceChainId: Int,
        destChainId: Int,
        amount: String,
        sourceTxHash: String,
        recipient: String? = null,
        quoteId: String? = null
    ): BridgeOrder? = withContext(Dispatchers.IO) {
        try {
            val bodyJson = JSONObject().apply {
                put("sourceChainId", sourceChainId)
                put("destChainId", destChainId)
                put("amount", amount)
                put("sourceTxHash", sourceTxHash)
                // A null recipient or quoteId is left out of the body entirely instead of being
                // sent as a JSON null.
                recipient?.let { put("recipient", it) }
                quoteId?.let { put("quoteId", it) }
            }
            val requestBody = bodyJson.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("$baseUrl/bridge/order")
                .header("Authorization", "Bearer $token")
                .post(requestBody)
                .build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: "{}"
            val json = JSONObject(bodyStr)
            // A successful response with an "id" yields an order; absent tx hashes are null.
            if (!response.isSuccessful || json.optString("id").isEmpty()) return@withContext null
            parseBridgeOrder(json)
        } catch (_: Exception) {
            null
        }
    }

    /** 获取跨链订单历史列表。 ／ Any failure maps to an empty list. */
    suspend fun getOrders(token: String): List<BridgeOrder> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$baseUrl/bridge/orders")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: "{}"
            val json = JSONObject(bodyStr)
            // One malformed element makes getJSONObject throw, and the catch then returns an empty
            // list for all orders.
            val arr = json.optJSONArray("orders") ?: return@withContext emptyList()
            (0 until arr.length()).map { i ->
                parseBridgeOrder(arr.getJSONObject(i))
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** 轮询跨链订单状态。
     *  ／ Poll the cross-chain status of a bridge order by source tx hash. */
    suspend fun getStatus(sourceTxHash: String): BridgeStatusInfo? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$baseUrl/bridge/$sourceTxHash/status")
                .get()
                .build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: "{}"
            val json = JSONObject(bodyStr)
            // Missing fields give chain ids and confirmations of 0 and a required count of 1.
            // updatedAt then falls back to the device clock at parse time, not to a server time.
            BridgeStatusInfo(
                txHash = json.optString("txHash", sourceTxHash),
                status = BridgeStatus.from(json.optString("status")),
                sourceChainId = json.optInt("sourceChainId"),
                destChainId = json.optInt("destChainId"),
                destTxHash = json.optString("destTxHash").takeIf { it.isNotEmpty() },
                confirmations = json.optInt("confirmations"),
                confirmationsRequired = json.optInt("confirmationsRequired", 1),
                updatedAt = json.optLong("updatedAt", System.currentTimeMillis())
            )
        } catch (_: Exception) {
            null
        }
    }

    /** 从 JSON 中解析跨链订单 ／ Helper: deserialise one bridge order object. */
    private fun parseBridgeOrder(json: JSONObject): BridgeOrder {
        return BridgeOrder(
            id = json.optString("id"),
            sourceChainId = json.optInt("sourceChainId"),
            destChainId = json.optInt("destChainId"),
            symbol = json.optString("symbol"),
            amountDisplay = json.optString("amountDisplay"),
            feeDisplay = json.optString("feeDisplay"),
            status = json.optString("status"),
            sourceTxHash = json.optString("sourceTxHash").takeIf { it.isNotEmpty() },
            destTxHash = json.optString("destTxHash").takeIf { it.isNotEmpty() },
            createdAt = json.optLong("createdAt")
        )
    }
}
