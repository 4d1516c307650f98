/*
 * Produces swap quotes by first asking a backend quote endpoint. When that gives nothing for a
 * same-chain request, it queries the 1inch and 0x HTTP APIs for known EVM chains and a local
 * ProSwap quote for the "probe" or "callavia" chain, all in parallel. Each source becomes an
 * AggregatorQuote, and quote keeps the one with the largest amountOutWei and records how many
 * others existed. executeSwap posts the swap to the backend execute endpoint and maps the reply to
 * an ExecutionResult. All network calls run on Dispatchers.IO through one shared OkHttpClient, and
 * each source catches its own exceptions and returns null, so one failing source does not stop the
 * others.
 */
package org.callavia.phoneos.wallet

import android.util.Log
import java.math.BigInteger
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.callavia.phoneos.BuildConfig
import org.callavia.phoneos.defi.ProSwapClient

/**
 * SwapAggregatorService — 多源聚合 + 智能路由
 *
 * 路由优先级:
 *   1. 后端 /swap/quote (仅同链)
 *   2. 直连 1inch API (仅同链, EVM 链)
 *   3. 直连 0x API (仅同链, EVM 链)
 *   4. ProSwap 本地路由 (仅 probe 链)
 *
 * 直连多源时按 amountOutWei 取最优.
 */
@Singleton
class SwapAggregatorService @Inject constructor(
    private val proSwap: ProSwapClient,
    private val dexLegacy: DexSwapService
) {
    /**
     * Log tag shared by every warning and debug message in this class.
     */
    private val tag = "SwapAggregator"

    /**
     * One client serves every source; a connect over 10 seconds or a read stall over 20 seconds
     * throws, and the calling method's catch turns that into a null quote or a failed
     * ExecutionResult.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * "/quote" and "/execute" are appended to this base for the backend calls.
     */
    private val baseUrl = "https://rpc.wallet-backend.example/swap"

    /**
     * 综合报价 — 同链多源聚合, 返回最优 quote
     * 跨链只走后端
     */
    suspend fun quote(
        fromChain: String,
        fromToken: String,
        toChain: String,
        toToken: String,
        amountInWei: BigInteger,
        slippagePct: Double
    ): AggregatorQuote? = withContext(Dispatchers.IO) {
        // 后端报价优先
        val backend = backendQuote(fromChain, fromToken, toChain, toToken, amountInWei, slippagePct)
        // A non-null backend quote is returned as is, so the direct sources are not queried at all
        // in that case.
        if (backend != null) return@withContext backend

        // 仅同链走直连
        if (!fromChain.equals(toChain, ignoreCase = true)) return@withContext null

        // 直连多源并行, 取最优 (按 amountOutWei 比较)
        val candidates = mutableListOf<AggregatorQuote>()
        // coroutineScope waits for every async child before it returns, so candidates is complete
        // after this block; the children inherit the IO dispatcher.
        coroutineScope {
            val jobs = mutableListOf<Deferred<AggregatorQuote?>>()
            // Only chain keys known to evmChainId get the 1inch and 0x requests; for example
            // "Base" maps to 8453, while "probe" maps to null and skips both.
            val evmChainId = evmChainId(fromChain)
            if (evmChainId != null) {
                jobs += async { oneInchQuote(evmChainId, fromToken, toToken, amountInWei, slippagePct) }
                jobs += async { zeroExQuote(evmChainId, fromToken, toToken, amountInWei, slippagePct) }
            }
            // These two keys are compared without case, and proSwapQuote always uses chain key
            // "probe" for both.
            if (fromChain.equals("probe", ignoreCase = true) ||
                fromChain.equals("callavia", ignoreCase = true)) {
                jobs += async { proSwapQuote(fromToken, toToken, amountInWei, slippagePct) }
            }
            // Sources that failed or found no route return null and are dropped here; if no source
            // applies, jobs is empty and awaitAll yields an empty list.
            jobs.awaitAll().filterNotNull().forEach { candidates += it }
        }

        if (candidates.isEmpty()) return@withContext null
        // Ranking uses raw amountOutWei only, not feeBps or estGasUsd; on a tie maxByOrNull keeps
        // the first candidate in job order: 1inch, then 0x, then ProSwap.
        val best = candidates.maxByOrNull { it.amountOutWei } ?: return@withContext null
        // For example, three non-null candidates give the chosen quote alternativeRouteCount 2,
        // and a single candidate gives 0.
        best.copy(
            // 替代路由数
            alternativeRouteCount = candidates.size - 1
        )
    }

    /**
     * 执行 swap: 交给后端 /execute 代理.
     */
    suspend fun executeSwap(
        fromChain: String,
        fromToken: String,
        toChain: String,
        toToken: String,
        amountInWei: BigInteger,
        slippagePct: Double
    ): ExecutionResult = withContext(Dispatchers.IO) {
        // Any exception from building, sending or parsing lands in the catch below and becomes a
        // failed result instead of propagating.
        try {
            val body = JSONObject().apply {
                put("fromChain", fromChain)
                put("fromToken", fromToken)
                put("toChain", toChain)
                put("toToken", toToken)
                // The amount is sent as a decimal string, so BigInteger values beyond Long range
                // survive the JSON.
                put("amountIn", amountInWei.toString())
                // Percent becomes a fraction here, e.g. 0.5 becomes 0.005.
                put("slippage", slippagePct / 100.0)
            }
            val req = Request.Builder()
                .url("$baseUrl/execute")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val resp = client.newCall(req).execute()
            // A missing body reads as an empty string; after a success status that text makes
            // JSONObject throw, and the catch reports it as a network failure.
            val raw = resp.body?.string() ?: ""
            // Any non-2xx status yields the same fixed message without the body being inspected.
            if (!resp.isSuccessful) {
                return@withContext ExecutionResult(success = false, error = "服务暂不可用")
            }
            val j = JSONObject(raw)
            // A missing "success" reads as false, and an absent txHash or error stays null through
            // the null fallback.
            ExecutionResult(
                success = j.optBoolean("success"),
                txHash = j.optString("txHash", null),
                error = j.optString("error", null)
            )
        } catch (e: Exception) {
            // Only the exception message is logged; the caller gets a fixed user-facing text.
            Log.w(tag, "executeSwap failed: ${e.message}")
            ExecutionResult(false, error = "网络不通, 请稍后重试")
        }
    }

    /**
     * Outcome of executeSwap; txHash and error are set only when the backend reply carries them.
     */
    data class ExecutionResult(
        val success: Boolean,
        val txHash: String? = null,
        val error: String? = null
    )

    /**
     * Returns null on any failure so quote can move on to the direct sources.
     */
    private suspend fun backendQuote(
        fromChain: String,
        fromToken: String,
        toChain: String,
        toToken: String,
        amountInWei: BigInteger,
        slippagePct: Double
    ): AggregatorQuote? {
        /**
         * This comparison is exact and case-sensitive: chain strings that differ in any way return
         * null without sending a request.
         */
        return if (fromChain != toChain) null else try {
        val body = JSONObject().apply {
            put("chain", fromChain)
            put("sellToken", fromToken)
            put("buyToken", toToken)
            put("sellAmount", amountInWei.toString())
        }
        val req = Request.Builder()
            .url("$baseUrl/quote")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val resp = client.newCall(req).execute()
        // Closing the response on a failed status releases its connection before returning null.
        if (!resp.isSuccessful) { resp.close(); return null }
        // A missing body parses as an empty object, which parseBackendQuote turns into null
        // because "best" is absent.
        val j = JSONObject(resp.body?.string() ?: "{}")
        parseBackendQuote(j, fromChain)
    } catch (e: Exception) {
        // Logged at debug level because a missing backend quote leads to the normal fallback path.
        Log.d(tag, "backendQuote unavailable, falling back: ${e.message}")
        null
    }
    }

    /**
     * Returns null when "best" is missing or its buyAmount is not an integer string.
     */
    private fun parseBackendQuote(j: JSONObject, fromChain: String): AggregatorQuote? {
        val best = j.optJSONObject("best") ?: return null
        val amountOut = best.optString("buyAmount").toBigIntegerOrNull() ?: return null
        // The source defaults to "lifi", and an empty tool is left out of routeProtocols.
        val sourceLabel = best.optString("source", "lifi")
        val route = best.optString("tool", "")
        // Gas cost is read as text from best.raw.gasUSD; if it is absent or not numeric, 0.02 is
        // used.
        val rawGasUsd = best.optJSONObject("raw")?.optString("gasUSD")?.toDoubleOrNull() ?: 0.02
        // For example, a sources array of 4 entries gives alternativeRouteCount 3, and no array
        // counts as one source and gives 0.
        val sourceCount = j.optJSONArray("sources")?.length() ?: 1
        // feeBps and etaSeconds are fixed here rather than read from the reply, and no transaction
        // fields are filled.
        return AggregatorQuote(
            sourceLabel = sourceLabel,
            routeProtocols = listOfNotNull(sourceLabel.takeIf { it.isNotEmpty() }, route.takeIf { it.isNotEmpty() }),
            amountOutWei = amountOut,
            feeBps = 25,
            estGasUsd = rawGasUsd,
            gasChain = fromChain,
            etaSeconds = 22,
            alternativeRouteCount = (sourceCount - 1).coerceAtLeast(0)
        )
    }

    // ──────────────────────────────────────────────────────────────
    // 1inch v6.0 — quote endpoint (key 取自 BuildConfig.ONEINCH_API_KEY)
    // ──────────────────────────────────────────────────────────────
    private fun oneInchKey(): String = try {
        // The key is looked up by reflection, so a build without the field still compiles; a
        // missing or non-string field yields an empty key.
        BuildConfig::class.java.getField("ONEINCH_API_KEY").get(null) as? String ?: ""
    } catch (_: Throwable) { "" }

    /**
     * Token addresses and the wei amount go in the query string; returns null on an HTTP error, a
     * missing dstAmount or any exception.
     */
    private fun oneInchQuote(
        chainId: Int, fromToken: String, toToken: String,
        amountInWei: BigInteger, slippagePct: Double
    ): AggregatorQuote? {
        return try {
            val url = "https://api.1inch.dev/swap/v6.0/$chainId/quote" +
                "?src=$fromToken&dst=$toToken&amount=$amountInWei&includeProtocols=true"
            val rb = Request.Builder().url(url)
            val key = oneInchKey()
            // With an empty key the request goes out without an Authorization header.
            if (key.isNotBlank()) rb.header("Authorization", "Bearer $key")
            val req = rb.get().build()
            val resp = client.newCall(req).execute()
            if (!resp.isSuccessful) { resp.close(); return null }
            val j = JSONObject(resp.body?.string() ?: "{}")
            // 1inch quote 包 dstAmount + protocols
            val amountOut = j.optString("dstAmount").toBigIntegerOrNull() ?: return null
            val protocols = mutableListOf<String>()
            // protocols nests arrays three levels deep, and each innermost element is an object
            // whose name is collected.
            j.optJSONArray("protocols")?.let { parent ->
                outer@ for (i in 0 until parent.length()) {
                    val arr = parent.optJSONArray(i) ?: continue
                    for (k in 0 until arr.length()) {
                        val part = arr.optJSONArray(k) ?: continue
                        for (m in 0 until part.length()) {
                            val obj = part.optJSONObject(m) ?: continue
                            val name = obj.optString("name") ?: continue
                            // Each name is kept once, in first-seen order, and the labeled break
                            // leaves all three loops once three names are held.
                            if (name !in protocols) protocols += name
                            if (protocols.size >= 3) break@outer
                        }
                    }
                }
            }
            // Ethereum (chainId 1) scales gas to 0.018 × 5 = 0.09 with eta 22, while other chains
            // get 0.018 and 8; this quote sets no tx fields.
            AggregatorQuote(
                sourceLabel = "1inch",
                routeProtocols = protocols.ifEmpty { listOf("1inch") },
                amountOutWei = amountOut,
                feeBps = 25,
                estGasUsd = 0.018 * (if (chainId == 1) 5.0 else 1.0),
                gasChain = chainIdName(chainId),
                etaSeconds = if (chainId == 1) 22 else 8
            )
        } catch (e: Exception) {
            Log.d(tag, "1inch quote failed: ${e.message}")
            null
        }
    }

    // ──────────────────────────────────────────────────────────────
    // 0X permit2 quote
    // ──────────────────────────────────────────────────────────────
    private fun zeroExKey(): String = try {
        // Uses the same reflective lookup as oneInchKey, for the 0x key.
        BuildConfig::class.java.getField("ZEROEX_API_KEY").get(null) as? String ?: ""
    } catch (_: Throwable) { "" }

    /**
     * The quote carries transaction fields only when the reply has a "transaction" object.
     */
    private fun zeroExQuote(
        chainId: Int, fromToken: String, toToken: String,
        amountInWei: BigInteger, slippagePct: Double
    ): AggregatorQuote? {
        return try {
            val base = "https://api.0x.org"
            val url = "$base/swap/permit2/quote?chainId=$chainId" +
                "&sellToken=$fromToken&buyToken=$toToken&sellAmount=$amountInWei"
            val rb = Request.Builder().url(url)
            val key = zeroExKey()
            // The key header is sent only when a key is present, but the version header is always
            // sent.
            if (key.isNotBlank()) rb.header("0x-api-key", key)
            rb.header("0x-version", "v2")
            val req = rb.get().build()
            val resp = client.newCall(req).execute()
            if (!resp.isSuccessful) { resp.close(); return null }
            val j = JSONObject(resp.body?.string() ?: "{}")
            val amountOut = j.optString("buyAmount").toBigIntegerOrNull() ?: return null
            val protocols = mutableListOf<String>()
            // 0x response 含 route.fills[] — 提 source 字段
            j.optJSONObject("route")?.optJSONArray("fills")?.let { fills ->
                for (i in 0 until fills.length()) {
                    // Entries that are not objects are skipped, and each distinct source is kept
                    // once, capped at three like the 1inch list.
                    val f = fills.optJSONObject(i) ?: continue
                    val src = f.optString("source") ?: continue
                    if (src !in protocols) protocols += src
                    if (protocols.size >= 3) break
                }
            }
            // 从 transaction 嵌套字段读 calldata
            val tx = j.optJSONObject("transaction")
            // On chain 1 estGasUsd is 0.022 × 5 = 0.11, elsewhere 0.022; if "transaction" is
            // absent, all four tx fields stay null.
            AggregatorQuote(
                sourceLabel = "0x",
                routeProtocols = protocols.ifEmpty { listOf("0x") },
                amountOutWei = amountOut,
                feeBps = 15,
                estGasUsd = 0.022 * (if (chainId == 1) 5.0 else 1.0),
                gasChain = chainIdName(chainId),
                etaSeconds = if (chainId == 1) 25 else 10,
                txTo = tx?.optString("to"),
                txData = tx?.optString("data"),
                txValue = tx?.optString("value"),
                txGasLimit = tx?.optString("gas")
            )
        } catch (e: Exception) {
            Log.d(tag, "0x quote failed: ${e.message}")
            null
        }
    }

    // ──────────────────────────────────────────────────────────────
    // ProSwap — 复用 DexSwapService
    // 输出 amount 不是整数 wei 时不报价
    // ──────────────────────────────────────────────────────────────
    private suspend fun proSwapQuote(
        fromToken: String, toToken: String,
        amountInWei: BigInteger, slippagePct: Double
    ): AggregatorQuote? {
        // Any exception from DexSwapService is caught and logged, giving null instead of failing
        // the whole aggregation.
        return try {
            // The wei amount is passed as amountIn, and slippage is converted from percent
            // to a fraction (1.0 becomes 0.01).
            val q = dexLegacy.getQuote(
                chainKey = "probe",
                tokenIn = fromToken, tokenOut = toToken,
                amountIn = amountInWei.toString(),
                slippage = slippagePct / 100.0
            ) ?: return null
            // Fee, gas and eta are fixed values for the probe chain, while the tx fields pass
            // straight through from DexSwapService's quote.
            AggregatorQuote(
                sourceLabel = "ProSwap",
                routeProtocols = listOf("ProSwap"),
                amountOutWei = q.amountOutDisplay.toBigIntegerOrNull() ?: return null,
                feeBps = 30,
                estGasUsd = 0.002,
                gasChain = "probe",
                etaSeconds = 3,
                txTo = q.txTo,
                txData = q.txData,
                txValue = q.txValue,
                txGasLimit = q.txGasLimit
            )
        } catch (e: Exception) {
            Log.d(tag, "ProSwap quote failed: ${e.message}")
            null
        }
    }

    // ──────────────────────────────────────────────────────────────
    // Chain → chainId mapping
    // ──────────────────────────────────────────────────────────────
    private fun evmChainId(key: String): Int? = when (key.lowercase()) {
        "eth", "ethereum" -> 1
        "base" -> 8453
        "polygon", "matic" -> 137
        "arb", "arbitrum" -> 42161
        "op", "optimism" -> 10
        "avax", "avalanche" -> 43114
        "bnb", "bsc" -> 56
        else -> null
    }

    /**
     * Unknown ids render as "Chain#" plus the number, e.g. 250 gives "Chain#250"; the result only
     * fills gasChain.
     */
    private fun chainIdName(id: Int): String = when (id) {
        1 -> "Ethereum"
        8453 -> "Base"
        137 -> "Polygon"
        42161 -> "Arbitrum"
        10 -> "Optimism"
        43114 -> "Avalanche"
        56 -> "BNB Chain"
        else -> "Chain#$id"
    }

    /**
     * amountOutWei is the ranking key in quote, and only the 0x and ProSwap sources fill the tx
     * fields.
     */
    data class AggregatorQuote(
        val sourceLabel: String,                  // "1inch" / "0x" / "ProSwap" / "lifi"
        val routeProtocols: List<String>,         // 路由经过 protocol list
        val amountOutWei: BigInteger,
        val feeBps: Int,
        val estGasUsd: Double,
        val gasChain: String,
        val etaSeconds: Int,
        val txTo: String? = null,
        val txData: String? = null,
        val txValue: String? = null,
        val txGasLimit: String? = null,
        val alternativeRouteCount: Int = 0
    )
}
