/*
 * Wraps the quant token and store endpoints in one singleton that turns each response into a
 * nullable domain object or a Boolean. The token methods call tokenApi and keep tokenStore in step
 * with the server. All other methods call api and share the same failure path: unwrap handles
 * business failures and onCallError handles exceptions. tokenStore is the shared state:
 * ensureToken fills it, rotateToken replaces it, and revokeToken or any HTTP 403 on a store call
 * clears it, so the next ensureToken has to open a new token.
 */
package org.callavia.phoneos.exchange.quant

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.exchange.model.ApiResponse
import org.callavia.phoneos.exchange.quant.model.QuantCurvePoint
import org.callavia.phoneos.exchange.quant.model.QuantEligibilityBean
import org.callavia.phoneos.exchange.quant.model.QuantMyListBean
import org.callavia.phoneos.exchange.quant.model.QuantOrderBean
import org.callavia.phoneos.exchange.quant.model.QuantOverviewBean
import org.callavia.phoneos.exchange.quant.model.QuantPerfBean
import org.callavia.phoneos.exchange.quant.model.QuantRecommendBean
import org.callavia.phoneos.exchange.quant.model.QuantRuntimeBean
import org.callavia.phoneos.exchange.quant.model.QuantTokenBean
import org.callavia.phoneos.exchange.quant.model.QuantTradeBean
import org.callavia.phoneos.exchange.quant.network.QuantStoreApi
import org.callavia.phoneos.exchange.quant.network.QuantTokenApi
import org.callavia.phoneos.exchange.quant.network.QuantTokenStore
import retrofit2.HttpException

/**
 * Quant Store 小卖场仓库 — 把 [QuantStoreApi] 的网络调用 unwrap 成可空的领域对象。
 *
 * 约定：
 *  - 网络/解析异常 → catch + 日志，返回 null（读类）/ false（写类）。
 *  - 业务失败 → 读类 Log.w 后返回 null，写类返回 false。
 *  - HTTP 403（token 失效）→ 清掉本地 token，供下次重新走 openToken。
 */
@Singleton
class QuantStoreRepository @Inject constructor(
    private val api: QuantStoreApi,
    private val tokenApi: QuantTokenApi,
    private val tokenStore: QuantTokenStore,
) {
    companion object {
        /**
         * Every log line from this class uses this tag, with the call name in the message.
         */
        private const val TAG = "QuantStoreRepo"
        // 业务码：未完成 KYC
        private const val CODE_NEED_KYC = 40301
    }

    // ============ 0. API Token 联动 ============

    /**
     * 确保本地有 quant api_token（用户级）。
     *  - 本地已有 → Ready
     *  - 否则调 openToken：业务码 40301（未 KYC）→ NeedKyc；成功且有 token → 存入 → Ready；其它失败 → Failed
     */
    suspend fun ensureToken(): QuantTokenResult {
        // A stored token returns Ready with no network call, so a stale token stays in use until a
        // 403 clears it or revokeToken succeeds.
        if (tokenStore.hasToken) return QuantTokenResult.Ready
        return try {
            val resp = tokenApi.openToken()
            when {
                // The KYC code is checked before isSuccess, so it maps to NeedKyc whatever
                // isSuccess reports for that response.
                resp.code == CODE_NEED_KYC -> QuantTokenResult.NeedKyc
                resp.isSuccess -> {
                    val tok = resp.data?.apiToken
                    // A null or empty token counts as missing, so a successful response without
                    // one still gives Failed with the server message.
                    if (!tok.isNullOrEmpty()) {
                        tokenStore.setToken(tok)
                        QuantTokenResult.Ready
                    } else QuantTokenResult.Failed(resp.message)
                }
                else -> QuantTokenResult.Failed(resp.message)
            }
        } catch (e: Exception) {
            // Exceptions here, including an HTTP 403, leave tokenStore untouched, unlike
            // onCallError. The Failed message may be null.
            Log.e(TAG, "ensureToken error: ${e.message}")
            QuantTokenResult.Failed(e.message)
        }
    }

    /** 轮换 token。成功存入并返 true。 */
    suspend fun rotateToken(): Boolean {
        return try {
            val resp = tokenApi.rotateToken()
            if (resp.isSuccess) {
                val tok = resp.data?.apiToken
                // If the response succeeds but carries no usable token, the old token stays stored
                // and the result is false.
                if (!tok.isNullOrEmpty()) { tokenStore.setToken(tok); true } else false
            } else false
        } catch (e: Exception) { Log.e(TAG, "rotateToken error: ${e.message}"); false }
    }

    /** 撤销 token。成功则清本地并返 true。 */
    suspend fun revokeToken(): Boolean {
        return try {
            val resp = tokenApi.revokeToken()
            // The local token is cleared only after the server confirms; after a failure or an
            // exception the stored token is kept.
            if (resp.isSuccess) tokenStore.clear()
            resp.isSuccess
        } catch (e: Exception) { Log.e(TAG, "revokeToken error: ${e.message}"); false }
    }

    // ============ 内部 ============

    private fun <T : Any> unwrap(call: String, resp: ApiResponse<T>): T? {
        // A successful response with null data also returns null, so a caller cannot tell it from
        // a failure by the return value alone.
        return if (resp.isSuccess) resp.data
        else { Log.w(TAG, "$call failed code=${resp.code} msg=${resp.message}"); null }
    }

    private fun onCallError(call: String, e: Exception) {
        // Only an HttpException with status 403 clears the token; a 401 or 500 is only logged.
        // Business failures inside an HTTP 200 never reach this handler.
        if (e is HttpException && e.code() == 403) {
            Log.w(TAG, "$call 403 → token 失效, 清 token")
            tokenStore.clear()
        } else {
            Log.e(TAG, "$call error: ${e.message}")
        }
    }

    // ============ 1. 准入与资格 ============

    suspend fun eligibility(symbol: String?): QuantEligibilityBean? {
        return try {
            // A null symbol sends an empty query map, so the request has no symbol parameter.
            // Symbol "X" gives {symbol=X}.
            val q = if (symbol != null) mapOf("symbol" to symbol) else emptyMap()
            unwrap("eligibility", api.eligibility(q))
        } catch (e: Exception) { onCallError("eligibility", e); null }
    }

    // ============ 2. Discover ============

    suspend fun recommend(symbol: String?): QuantRecommendBean? {
        // Unlike eligibility, the symbol is passed to api as is, even when it is null.
        return try { unwrap("recommend", api.recommend(symbol)) }
        catch (e: Exception) { onCallError("recommend", e); null }
    }

    // ============ 3. My ============

    suspend fun overview(): QuantOverviewBean? {
        return try { unwrap("overview", api.overview()) }
        catch (e: Exception) { onCallError("overview", e); null }
    }

    suspend fun portfolioCurve(range: String = "day"): List<QuantCurvePoint>? {
        return try { unwrap("portfolioCurve", api.portfolioCurve(range)) }
        catch (e: Exception) { onCallError("portfolioCurve", e); null }
    }

    /**
     * Paging values go to the server unchanged; the defaults ask for the first 20 from offset 0.
     */
    suspend fun myBots(status: String? = null, limit: Int = 20, offset: Int = 0): QuantMyListBean? {
        return try { unwrap("myBots", api.myBots(status, limit, offset)) }
        catch (e: Exception) { onCallError("myBots", e); null }
    }

    // ============ 4. 运行控制（写类，返回 Boolean） ============

    suspend fun start(body: Map<String, Any?>): Boolean {
        // Write calls skip unwrap, so a business failure returns false without logging its code or
        // message.
        return try { api.start(body).isSuccess }
        catch (e: Exception) { onCallError("start", e); false }
    }

    suspend fun pauseResume(strategyId: String, action: String): Boolean {
        return try {
            // action goes into the body unchecked next to strategyId.
            api.pauseResume(mapOf("strategyId" to strategyId, "action" to action)).isSuccess
        } catch (e: Exception) { onCallError("pauseResume", e); false }
    }

    suspend fun stop(strategyId: String, cancelOpenOrders: Boolean = true): Boolean {
        return try {
            // Sends cancelOpenOrders=true unless the caller passes false.
            api.stop(mapOf("strategyId" to strategyId, "cancelOpenOrders" to cancelOpenOrders)).isSuccess
        } catch (e: Exception) { onCallError("stop", e); false }
    }

    // ============ 5. 策略详情 ============

    suspend fun status(strategyId: String? = null): QuantRuntimeBean? {
        // A null strategyId is forwarded as is.
        return try { unwrap("status", api.status(strategyId)) }
        catch (e: Exception) { onCallError("status", e); null }
    }

    suspend fun performance(strategyId: String, period: String = "all"): QuantPerfBean? {
        // period defaults to "all" when the caller passes nothing.
        return try { unwrap("performance", api.performance(strategyId, period)) }
        catch (e: Exception) { onCallError("performance", e); null }
    }

    suspend fun openOrders(strategyId: String): List<QuantOrderBean>? {
        // An empty list from the server is returned as is, while null means failure or no data.
        return try { unwrap("openOrders", api.openOrders(strategyId)) }
        catch (e: Exception) { onCallError("openOrders", e); null }
    }

    suspend fun tradeLog(strategyId: String, limit: Int = 50): List<QuantTradeBean>? {
        // At most limit entries are requested, 50 by default.
        return try { unwrap("tradeLog", api.tradeLog(strategyId, limit)) }
        catch (e: Exception) { onCallError("tradeLog", e); null }
    }
}
