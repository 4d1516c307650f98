/*
 * Repository that the app's screens call for wallet login, account binding, assets, spot and
 * futures trading, earn, World Cup and prediction features. It turns HTTP and socket traffic into
 * Result values, plain defaults or Flows. Sign-in runs through login: it takes a gateway challenge
 * nonce, has AuthManager build the signed request, and stores the returned tokens. Most other
 * calls go through apiCall, which on codes 9998 or 9999 clears the tokens, logs in again and
 * retries once. AuthManager holds the shared session state: its userId, tokens and bound flag feed
 * request parameters and headers, and the consistency checks clear it when server data disagrees.
 */
package org.callavia.phoneos.exchange.repository

import android.util.Log
import com.google.gson.Gson
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.callavia.phoneos.BuildConfig
import org.callavia.phoneos.exchange.model.AccountHealth
import org.callavia.phoneos.exchange.model.ApiResponse
import org.callavia.phoneos.exchange.model.AssetStat
import org.callavia.phoneos.exchange.model.BindBySignRequest
import org.callavia.phoneos.exchange.model.BindWalletResponse
import org.callavia.phoneos.exchange.model.CheckWalletBindingResponse
import org.callavia.phoneos.exchange.model.CoinAddressBean
import org.callavia.phoneos.exchange.model.CoinConfig
import org.callavia.phoneos.exchange.model.CreateGridRequest
import org.callavia.phoneos.exchange.model.DepositAddress
import org.callavia.phoneos.exchange.model.EarnDepositRequest
import org.callavia.phoneos.exchange.model.EarnHistoryRecord
import org.callavia.phoneos.exchange.model.EarnProduct
import org.callavia.phoneos.exchange.model.EarnRedeemRequest
import org.callavia.phoneos.exchange.model.EarnSummary
import org.callavia.phoneos.exchange.model.FundingRate
import org.callavia.phoneos.exchange.model.FuturesBalance
import org.callavia.phoneos.exchange.model.FuturesOpenOrder
import org.callavia.phoneos.exchange.model.FuturesOrderRequest
import org.callavia.phoneos.exchange.model.FuturesPosition
import org.callavia.phoneos.exchange.model.FuturesSymbolConfig
import org.callavia.phoneos.exchange.model.FuturesUserConfig
import org.callavia.phoneos.exchange.model.GridDashboard
import org.callavia.phoneos.exchange.model.GridStrategy
import org.callavia.phoneos.exchange.model.GridTradingPair
import org.callavia.phoneos.exchange.model.InviteInfoData
import org.callavia.phoneos.exchange.model.KlineData
import org.callavia.phoneos.exchange.model.LoginResponse
import org.callavia.phoneos.exchange.model.MarketTicker
import org.callavia.phoneos.exchange.model.OrderBookData
import org.callavia.phoneos.exchange.model.P2POffer
import org.callavia.phoneos.exchange.model.P2pRecord
import org.callavia.phoneos.exchange.model.PageRequest
import org.callavia.phoneos.exchange.model.ProbePhoneAssetPwdResetRequest
import org.callavia.phoneos.exchange.model.ProbePhoneResetChallenge
import org.callavia.phoneos.exchange.model.RecentTrade
import org.callavia.phoneos.exchange.model.ResolvePidChallenge
import org.callavia.phoneos.exchange.model.ResolvePidRequest
import org.callavia.phoneos.exchange.model.ResolvePidResult
import org.callavia.phoneos.exchange.model.SendVerifyCodeResponse
import org.callavia.phoneos.exchange.model.ShkdExtractRecord
import org.callavia.phoneos.exchange.model.SmartModeRequest
import org.callavia.phoneos.exchange.model.SmartModeResponse
import org.callavia.phoneos.exchange.model.SpotOrder
import org.callavia.phoneos.exchange.model.TransactionRecord
import org.callavia.phoneos.exchange.model.UnbindWalletRequest
import org.callavia.phoneos.exchange.model.UnbindWalletResponse
import org.callavia.phoneos.exchange.model.UserAsset
import org.callavia.phoneos.exchange.model.UserInfo
import org.callavia.phoneos.exchange.model.WindAllResponse
import org.callavia.phoneos.exchange.model.WindEarnings
import org.callavia.phoneos.exchange.model.WindOrderDetailRequest
import org.callavia.phoneos.exchange.model.WindOrderRecord
import org.callavia.phoneos.exchange.model.WindOrdersRequest
import org.callavia.phoneos.exchange.model.WindProduct
import org.callavia.phoneos.exchange.model.WindPurchaseRequest
import org.callavia.phoneos.exchange.model.WindWithdrawResult
import org.callavia.phoneos.exchange.model.WorldCup1x2Position
import org.callavia.phoneos.exchange.model.WorldCupMarket
import org.callavia.phoneos.exchange.model.WorldCupMatch
import org.callavia.phoneos.exchange.model.WorldCupOutcome
import org.callavia.phoneos.exchange.model.WorldCupSeason
import org.callavia.phoneos.exchange.model.WorldCupTeam
import org.callavia.phoneos.exchange.network.ApiCodeException
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.BindWalletMockApi
import org.callavia.phoneos.exchange.network.ErrorTranslator
import org.callavia.phoneos.exchange.network.ProZuulApi
import org.callavia.phoneos.exchange.network.RsaCryptoUtil
import org.callavia.phoneos.exchange.network.WebSocketManager
import org.callavia.phoneos.exchange.ui.prediction.PredictionBet
import org.callavia.phoneos.exchange.ui.prediction.PredictionRoundData
import org.json.JSONObject

/**
 * There is one instance per injection graph, so the login mutex and the AuthManager session it
 * writes are shared by every caller. api and authManager are internal so other code in the module
 * can reach them.
 */
@Singleton
class ExchangeRepository @Inject constructor(
    internal val api: ProZuulApi,
    internal val authManager: AuthManager,
    val wsManager: WebSocketManager,
    private val baseOkHttpClient: OkHttpClient
) {

    /**
     * A single Gson with no custom adapters parses raw replies into ApiResponse, maps or model
     * classes. JSON numbers inside maps therefore arrive as Double, which is why values are read
     * through Number.
     */
    private val gson = Gson()

    /**
     * Serialises login, so concurrent callers, including re-logins from apiCall, never run two
     * challenge logins at once. A caller that waited and then finds the session authenticated
     * takes the warm path instead.
     */
    private val loginMutex = Mutex()

    /**
     * WANWU_BASE_URL prefixes the credit-confirm path, and TAG is the log tag used by most
     * messages here.
     */
    companion object {
        private const val WORLDCUP_BASE = "https://exchange.example/prozuul/exAssetV3/worldcup"
        private const val CHAMPION_BASE = "https://exchange.example/prozuul/exAssetV3/worldcup/champion"
        private const val PREDICTION_BASE = "https://exchange.example/prozuul/aiChat/prediction"
        private const val QUANT_BASE = "https://exchange.example/prozuul/aiChat/quant"
        private const val TAG = "ExchangeRepo"
        private const val WANWU_BASE_URL = "https://shop-partner.example/proai/"
    }

    /** Returns the stored userId. */
    fun getUserId(): Long = authManager.getUserId()

    /** Returns the stored invite code. */
    val inviteCode: String? get() = authManager.getInviteCode()

    /**
     * Client for the mall endpoints (extract history, token verify, credit confirm). newBuilder
     * keeps the base client's pool and interceptors but sets a 15 s connect and 20 s read timeout.
     */
    private val wanwuClient = baseOkHttpClient.newBuilder()
        .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
        .build()
    /**
     * Media type of the JSON body sent by confirmShkdCredit.
     */
    private val wanwuJson = "application/json".toMediaType()

    /**
     * Client for gateway login and the URL-fallback helpers. It has the same base configuration as
     * wanwuClient but a longer 30 s read timeout.
     */
    private val authClient: OkHttpClient = baseOkHttpClient.newBuilder()
        .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    @Volatile
    private var lastLoginError: LoginBusinessException? = null

    /**
     * Every exception thrown inside, such as a missing wallet or a failing gateway, comes back as
     * a failed Result. With allowBoundAccount false and a session whose userId is positive, it
     * returns at once with no network traffic. With allowBoundAccount true it always runs a fresh
     * challenge login after the wallet check, which is how apiCall signs a bound session in again.
     */
    suspend fun login(allowBoundAccount: Boolean = false): Result<LoginResponse> {
        loginMutex.withLock {
            return runCatching {
                // 0) Ensure the wallet is loaded
                val addr = authManager.getWalletAddress()
                // The wallet address is the identity the gateway challenges, so without one no
                // request is sent at all.
                if (addr.isNullOrEmpty()) {
                    throw IllegalStateException("未找到钱包地址，请先在钱包Tab创建钱包")
                }
                // 1) Warm refresh path, avoid a duplicate login request when already authenticated
                if (!allowBoundAccount && authManager.isAuthenticated() && authManager.getUserId() > 0) {
                    // Built from the stored userId alone; nothing is read from the server on this
                    // path.
                    return@runCatching LoginResponse(authManager.getUserId())
                }
                // 2) Challenge login on the IO dispatcher
                withContext(Dispatchers.IO) {
                    // The blocking OkHttp execute calls inside need the IO dispatcher. A null
                    // result (no wallet or a failed challenge) becomes a failure with a hint to
                    // check the network.
                    attemptChallengeLogin(allowBoundAccount)
                        ?: throw IllegalStateException("登录失败：网关不可达或钱包未就绪，请检查网络后重试")
                }
            }
        }
    }


    /**
     * Gateway challenge login:
     *   1) POST api/v1/auth/challenge with body { address } → data.nonce
     *   2) Build the signed login request from the nonce via [AuthManager]
     *   3) POST api/v1/auth/probePhoneLogin and parse the response
     * Returns null when no wallet address is stored or the challenge step fails.
     * @param allowBoundAccount whether the bound-account flow may be entered.
     */
    private suspend fun attemptChallengeLogin(
        allowBoundAccount: Boolean = false
    ): LoginResponse? {
        // A missing address gives null, which login reports as its generic gateway failure.
        val walletAddress = authManager.getWalletAddress()
        if (walletAddress.isNullOrEmpty()) return null

        // Step 1: Request challenge from gateway
        val gatewayBase = "https://gateway.example/"
        val jsonMedia = "application/json".toMediaType()
        // The challenge body carries only the wallet address, as {"address": <wallet>}.
        val challengeBody = gson.toJson(mapOf("address" to walletAddress))
            .toRequestBody(jsonMedia)
        val challengeReq = Request.Builder()
            .url("${gatewayBase}api/v1/auth/challenge")
            .post(challengeBody)
            .header("Content-Type", "application/json")
            .header("clienttype", "android")
            .header("clientversion", "3.5.0")
            .header("Accept", "application/json")
            .build()
        // This call carries no session headers. An IOException thrown here is not caught locally
        // and reaches login's runCatching.
        val challengeResponse = authClient.newCall(challengeReq).execute()
        val challengeJson = challengeResponse.body?.string()
        // Only a 2xx reply with a body goes on, and the nonce must sit at data.nonce. Each missing
        // piece returns null instead of throwing: no data object, no nonce, or AuthManager unable
        // to build the signed request. A non-2xx or empty challenge reply also ends the attempt
        // with null.
        val loginRequest = if (challengeResponse.isSuccessful && !challengeJson.isNullOrEmpty()) {
            // Parse with Map to read the nonce under data
            val map = gson.fromJson(challengeJson, Map::class.java)!!
            val data = map["data"] as? Map<String, Any> ?: return null
            val nonce = data["nonce"]?.toString() ?: return null
            authManager.buildChallengeLoginRequest(nonce) ?: return null
        } else {
            Log.w("ExchangeRepo", "Gateway challenge HTTP ${challengeResponse.code}, fallback to HMAC")
            return null
        }

        // Step 2: Send signed login request to gateway
        val url = "${gatewayBase}api/v1/auth/probePhoneLogin"
        // The signed request object from AuthManager is serialised as it is with Gson, so its
        // field names are whatever that class declares.
        val body = gson.toJson(loginRequest).toRequestBody(jsonMedia)
        val request = Request.Builder()
            .url(url)
            .post(body)
            .header("Content-Type", "application/json")
            .header("clienttype", "android")
            .header("clientversion", "3.5.0")
            .header("source", "walletDAO")
            .header("Accept", "application/json")
            .build()

        // From here on failures throw instead of returning null. An empty body or a non-2xx status
        // becomes an exception carrying the code and body text, which login's runCatching reports.
        val response = authClient.newCall(request).execute()
        val responseBody = response.body?.string()
            ?: throw Exception("网关返回空响应")
        if (!response.isSuccessful) {
            throw Exception("网关登录失败 HTTP ${response.code}: $responseBody")
        }
        // allowBoundAccount is passed on so the phone check in parseLoginResponse can accept a
        // bound account.
        return parseLoginResponse(responseBody, response, url, allowBoundAccount)
    }

    /**
     * 解析登录响应 — 自动处理 accessToken/userId 在不同层级的情况
     * 服务端返回可能是 {data:{accessToken, user:{userId}}} 或 {data:{accesstoken, userId}}
     */
    private fun parseLoginResponse(responseBody: String, response: Response, url: String, allowBoundAccount: Boolean): LoginResponse {
        // The raw body is never logged, only its length.
        android.util.Log.d("ExchangeRepo", "Login RAW response: [REDACTED] (length=${responseBody.length})")

        // Codes 1, 200 and 0 all count as success. Any other code throws LoginBusinessException,
        // the only failure type that ensureAuthenticated keeps in lastLoginError.
        val apiResp = gson.fromJson(responseBody, ApiResponse::class.java)
        if (apiResp.code != 1 && apiResp.code != 200 && apiResp.code != 0) {
            throw LoginBusinessException(apiResp.code, apiResp.message ?: "登录失败 code=${apiResp.code}")
        }
        // data must be a JSON object, which Gson hands over as a Map. A missing data or an array
        // ends the login with an exception.
        val dataMap = (apiResp.data as? Map<*, *>) ?: throw Exception("Invalid response data")
        val userMap = dataMap["user"] as? Map<*, *>
        android.util.Log.d("ExchangeRepo", "Login data keys=${dataMap.keys}, userMap keys=${userMap?.keys}")

        // Token: 先查data根层级(accessToken/accesstoken), 再查user层级
        var accessToken: String = (dataMap["accessToken"] ?: dataMap["accesstoken"])?.toString()
            ?: userMap?.get("accessToken")?.toString()
            ?: userMap?.get("accesstoken")?.toString()
            ?: ""
        // Both tokens are searched in the same order: the camel-case key then the lower-case key
        // in data, then the same two keys under data.user, ending at an empty string. The refresh
        // token kept here is used only when the access token also came from the body.
        val bodyRefreshToken: String = (dataMap["refreshToken"] ?: dataMap["refreshtoken"])?.toString()
            ?: userMap?.get("refreshToken")?.toString()
            ?: userMap?.get("refreshtoken")?.toString()
            ?: ""

        // UserID: 先查data根层级(userId/id/uid...), 再查user层级
        val userId: Long = parseLoginResponseExtractLong(dataMap, "userId", "id", "uid", "loginuserinfoid", "memberId", "user_id")
            .takeIf { it > 0 }
            ?: parseLoginResponseExtractLong(userMap, "id", "userId", "uid")
        // userId is the first positive value among data's six keys, else among user's three. For
        // example, data {userId: 0, uid: "57"} gives 57. If data holds none of its keys but user
        // holds {id: 12.0}, the result is 12.
        android.util.Log.d("ExchangeRepo", "Login parsed: userId=$userId, token=[REDACTED]")
        // A zero userId is only logged here; the check a few steps below throws for it.
        if (userId == 0L) {
            android.util.Log.e("ExchangeRepo", "WARNING: userId=0! RAW=[REDACTED]")
        }

        // body中没有token时从HTTP header取
        val refreshToken: String
        // When the body had no access token, both tokens are taken from the response headers and
        // any refresh token found in the body is dropped. Otherwise the body tokens win.
        if (accessToken.isEmpty()) {
            accessToken = response.header("accessToken") ?: response.header("accesstoken") ?: ""
            refreshToken = response.header("refreshToken") ?: response.header("refreshtoken") ?: ""
        } else {
            refreshToken = bodyRefreshToken
        }

        // No token has been saved yet, so throwing here leaves the stored session as it was.
        if (accessToken.isEmpty()) throw Exception("服务端返回空token from $url")
        if (userId <= 0) throw Exception("服务端未返回有效用户ID (userId=$userId)")

        // ===== 安全校验: token归属校验 =====
        // 如果服务端返回了walletAddress, 必须匹配本地钱包
        val serverWalletAddr = userMap?.get("walletAddress") as? String
            ?: dataMap["walletAddress"] as? String
        // The check runs only when both sides have an address, and it ignores case, so upper- and
        // lower-case hex spellings of the same address match. A mismatch throws before any token
        // is saved.
        val localWalletAddr = authManager.getWalletAddress()
        // 只在双方都有值时才校验钱包一致性
        if (!serverWalletAddr.isNullOrEmpty() && !localWalletAddr.isNullOrEmpty()) {
            if (!serverWalletAddr.equals(localWalletAddr, ignoreCase = true)) {
                android.util.Log.e("ExchangeRepo", "🚨 SECURITY: server wallet=$serverWalletAddr ≠ local=$localWalletAddr — 拒绝保存token")
                throw Exception("服务端返回了不匹配的钱包地址 (跨用户安全风险), 请联系客服")
            }
        }

        // ===== 安全校验2: 跨账号关联手机号防护 =====
        // 钱包账号(非绑定用户)不该被关联到任何手机号
        val serverPhone = userMap?.get("mobile") as? String ?: userMap?.get("phone") as? String
        // A phone on the server user is accepted only when the caller allowed a bound account, or
        // AuthManager already marks the session bound. Otherwise the login fails before saving.
        val isBoundUser: Boolean = allowBoundAccount || authManager.isBoundAccount()
        if (!serverPhone.isNullOrEmpty() && !isBoundUser) {
            android.util.Log.e("ExchangeRepo", "🚨 SECURITY: server returned phone for wallet user (non-bound) — 拒绝保存token")
            throw Exception("服务端返回了不应存在的手机号绑定 (跨用户安全风险), 请联系客服")
        }

        // The session is stored as bound only when a phone actually came back. A bound-allowed
        // login without a phone is saved as a plain wallet session.
        val isBound = isBoundUser && !serverPhone.isNullOrEmpty()

        // This is the single point where a successful login writes tokens, userId and the bound
        // flag to AuthManager; every step before it can still abort.
        authManager.saveTokens(accessToken, refreshToken, userId, isBound)

        // 保存邀请码
        val inviteCode: String? = userMap?.get("inviteCode") as? String
            ?: dataMap["inviteCode"] as? String
        // Only a non-empty invite code overwrites the stored one.
        if (!inviteCode.isNullOrEmpty()) {
            authManager.saveInviteCode(inviteCode!!)
        }

        // 解析 isNewUser 字段
        val isNewUser = (dataMap["isNewUser"] as? Boolean) ?: false

        // isNewUser counts only a JSON boolean true; a string or number gives false. The returned
        // response repeats exactly what was just saved.
        return LoginResponse(userId, accessToken, refreshToken, isNewUser)
    }

    /**
     * 从JSON Map中按顺序提取第一个大于0的Long值
     */
    private fun parseLoginResponseExtractLong(map: Map<*, *>?, vararg keys: String): Long {
        // A null map yields 0, the same as no match, so the caller's takeIf falls through to the
        // next map.
        val m = map ?: return 0
        for (key in keys) {
            // Zero, negative values, non-numeric strings and other types are skipped, so a later
            // key can still win. For example, keys (userId, id) with userId "abc" and id 9.0 give
            // 9.
            val value = m[key] ?: continue
            when (value) {
                is Number -> { val v = value.toLong(); if (v > 0) return v }
                is String -> { val v = value.toLongOrNull(); if (v != null && v > 0) return v }
            }
        }
        return 0
    }

    /**
     * 为网关请求附加登录态header (accessToken/refreshToken/uid)
     */
    private fun Request.Builder.applyGatewayAuthHeaders(): Request.Builder {
        // Blank tokens are left out rather than sent empty. uid and loginuserinfoid both carry the
        // userId and are omitted when it is 0 or less. Returns the same builder so calls can be
        // chained.
        authManager.getAccessToken()?.takeIf { !it.isBlank() }?.let { header("accessToken", it) }
        authManager.getRefreshToken()?.takeIf { !it.isBlank() }?.let { header("refreshToken", it) }
        if (authManager.getUserId() > 0) {
            header("uid", authManager.getUserId().toString())
            header("loginuserinfoid", authManager.getUserId().toString())
        }
        return this
    }

    /**
     * 依次POST到各URL, 返回第一个成功响应的body; 全部失败返回null
     */
    private suspend fun postJsonWithFallback(urls: List<String>, jsonBody: String): String? = withContext(Dispatchers.IO) {
        // Runs on IO because execute blocks, and builds the body once for every URL. URLs are
        // tried in order: a non-2xx status or an exception is logged and the next URL is tried,
        // while a 2xx reply with a body ends the loop with that text.
        val client = authClient
        val body = jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType())
        for (url in urls) {
            try {
                val request = Request.Builder().url(url).post(body).applyGatewayAuthHeaders().build()
                client.newCall(request).execute().use { resp ->
                    val text = resp.body?.string()
                    // return@withContext leaves the whole helper, so later URLs are never called
                    // once one succeeds, and use still closes the response.
                    if (resp.isSuccessful && text != null) return@withContext text
                    Log.w("ExchangeRepo", "POST $url failed: HTTP ${resp.code}")
                }
            } catch (e: Exception) {
                Log.w("ExchangeRepo", "POST $url failed: ${e.message}")
            }
        }
        // Reached only when every URL failed; each caller decides whether that becomes an error, a
        // mock result or a default.
        null
    }

    /**
     * 同 postJsonWithFallback, 但同时返回响应(用于读取header)
     */
    private suspend fun postJsonWithHeaders(urls: List<String>, jsonBody: String): HttpBodyAndResponse? = withContext(Dispatchers.IO) {
        // Same loop as postJsonWithFallback, but it also hands back the Response.
        val client = authClient
        val body = jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType())
        for (url in urls) {
            try {
                val request = Request.Builder().url(url).post(body).applyGatewayAuthHeaders().build()
                client.newCall(request).execute().use { resp ->
                    val text = resp.body?.string()
                    // The body text is read before use closes the response. The returned Response
                    // is therefore used only for its headers, which is all parseBindBySignResponse
                    // takes from it.
                    if (resp.isSuccessful && text != null) return@withContext HttpBodyAndResponse(text, resp)
                    Log.w("ExchangeRepo", "POST $url failed: HTTP ${resp.code}")
                }
            } catch (e: Exception) {
                Log.w("ExchangeRepo", "POST $url failed: ${e.message}")
            }
        }
        null
    }

    /**
     * 依次GET各URL, 返回第一个成功响应的body; 全部失败返回null
     */
    private suspend fun getJsonWithFallback(urls: List<String>): String? = withContext(Dispatchers.IO) {
        // GET counterpart of postJsonWithFallback, with the same session headers, URL order and
        // failure handling.
        val client = authClient
        for (url in urls) {
            try {
                val request = Request.Builder().url(url).get().applyGatewayAuthHeaders().build()
                client.newCall(request).execute().use { resp ->
                    val text = resp.body?.string()
                    if (resp.isSuccessful && text != null) return@withContext text
                    Log.w("ExchangeRepo", "GET $url failed: HTTP ${resp.code}")
                }
            } catch (e: Exception) {
                Log.w("ExchangeRepo", "GET $url failed: ${e.message}")
            }
        }
        null
    }

    /**
     * Any accountType other than "mobile" is treated as email.
     */
    suspend fun sendVerifyCode(
        account: String,
        accountType: String,
        countryCode: String? = "86"
    ): Result<SendVerifyCodeResponse> {
        return try {
            // The mobile number and the country code (86 when null) are URL-encoded into the
            // query, and the POST body is an empty JSON object.
            val urls = if (accountType == "mobile") {
                val mob = URLEncoder.encode(account, "UTF-8")
                val cc = URLEncoder.encode(countryCode ?: "86", "UTF-8")
                listOf(
                    "https://exchange.example/prozuul/userProbe/userLogin/sms/login/verifycode?mobile=$mob&countryCode=$cc",
                    "https://auth.exchange.example/prozuul/userProbe/userLogin/sms/login/verifycode?mobile=$mob&countryCode=$cc"
                )
            } else {
                val mail = URLEncoder.encode(account, "UTF-8")
                listOf(
                    "https://exchange.example/prozuul/userProbe/userLogin/mail/login/verifycode?mail=$mail",
                    "https://auth.exchange.example/prozuul/userProbe/userLogin/mail/login/verifycode?mail=$mail"
                )
            }
            val bodyText = postJsonWithFallback(urls, "{}")
            if (bodyText != null) {
                val api = gson.fromJson(bodyText, ApiResponse::class.java)
                // Codes 1, 0 and 200 all fold into code 1, so callers only test for 1. Other codes
                // pass through with the server message.
                val ok = api.code == 1 || api.code == 0 || api.code == 200
                Result.success(SendVerifyCodeResponse(if (ok) 1 else api.code, api.message))
            } else {
                // DEBUG only fallback
                if (!BindWalletMockApi.MOCK) {
                    // When every URL failed, the mock response is used only if
                    // BindWalletMockApi.MOCK is set. Otherwise this throw becomes a failed Result
                    // through the catch below.
                    throw IllegalStateException("发送验证码失败，请检查网络后重试")
                }
                Log.w("ExchangeRepo", "real sendVerifyCode all URLs failed → fallback mock (DEBUG only)")
                Result.success(BindWalletMockApi.sendVerifyCode(account, accountType, countryCode))
            }
        } catch (e: Throwable) {
            // Catches Throwable, so any error, JSON parsing included, comes back as a failure
            // instead of propagating.
            Result.failure(e)
        }
    }

    /**
     * 绑定钱包到账号（Challenge 模式）。
     * 1. POST probePhoneBindChallenge（walletAddress）→ 服务端下发 challenge
     * 2. 钱包 sign(challenge)
     * 3. POST bindProbePhoneBySign（walletAddress, nonce, signature）
     */
    suspend fun bindWalletToAccount(
        account: String,
        accountType: String,
        verifyCode: String,
        countryCode: String?
    ): Result<BindWalletResponse> = runCatching {
        // Local helper that URL-encodes query values as UTF-8.
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

        // A null address stops the bind before any request, and runCatching turns the throw into a
        // failed Result.
        val walletAddress = authManager.getWalletAddress()
            ?: throw IllegalStateException("钱包地址未就绪")

        // 1) 获取 Challenge
        val challengeUrl = "https://exchange.example/prozuul/userProbe/userLogin/user/probePhoneBindChallenge?walletAddress=${enc(walletAddress)}"
        val challengeUrlFallback = "https://auth.exchange.example/prozuul/userProbe/userLogin/user/probePhoneBindChallenge?walletAddress=${enc(walletAddress)}"
        // The challenge POST has an empty JSON body; the wallet address travels in the query
        // string.
        val challengeJson = postJsonWithFallback(listOf(challengeUrl, challengeUrlFallback), "{}")
        if (challengeJson == null) {
            // With every URL down, MOCK decides between a mock bind result and a failure.
            if (BindWalletMockApi.MOCK) {
                Log.w("ExchangeRepo", "probePhoneBindChallenge all URLs failed → fallback mock (DEBUG only)")
                return@runCatching BindWalletMockApi.bindWallet(walletAddress, account, accountType, countryCode, verifyCode)
            }
            throw IllegalStateException("绑定失败，请检查网络后重试")
        }
        val challengeWrapper = gson.fromJson(challengeJson, ApiResponse::class.java)
        // Only code 1 goes on here, which is stricter than sendVerifyCode. Any other code is
        // returned as a BindWalletResponse with the server's code and message, not as a failed
        // Result.
        if (challengeWrapper.code != 1) {
            return@runCatching BindWalletResponse(
                code = challengeWrapper.code,
                message = challengeWrapper.message
            )
        }
        // Both challenge and nonce must be non-empty strings in data; a number or a missing value
        // ends in a failure.
        val challengeData = challengeWrapper.data as? Map<*, *>
        val challenge = challengeData?.get("challenge") as? String
        val nonce = challengeData?.get("nonce") as? String
        if (challenge.isNullOrEmpty() || nonce.isNullOrEmpty()) {
            throw IllegalStateException("绑定失败：服务端未下发有效 challenge")
        }

        // 2) 钱包签名 challenge
        val signature = authManager.signPersonalMessage(challenge)
            ?: throw IllegalStateException("钱包未就绪，无法签名")

        // 3) 提交 bindProbePhoneBySign
        val principalCode = if (accountType == "mobile") (countryCode ?: "86") else null
        // The country code is sent only for mobile accounts (86 when null), and email binds send
        // null. The verify code the user received goes in the same request as the signature and
        // nonce.
        val request = BindBySignRequest(
            walletAddress = walletAddress,
            nonce = nonce,
            signature = signature,
            account = account,
            accountType = accountType,
            countryCode = principalCode,
            verifyCode = verifyCode
        )
        val bindUrl = "https://exchange.example/prozuul/userProbe/userLogin/user/bindProbePhoneBySign"
        val bindUrlFallback = "https://auth.exchange.example/prozuul/userProbe/userLogin/user/bindProbePhoneBySign"
        // The bind result needs the response headers for its tokens, hence the helper that keeps
        // the Response.
        val res = postJsonWithHeaders(listOf(bindUrl, bindUrlFallback), gson.toJson(request))
            ?: run {
                // Same MOCK choice as in the challenge step when every bind URL fails.
                if (BindWalletMockApi.MOCK) {
                    Log.w("ExchangeRepo", "bindProbePhoneBySign all URLs failed → fallback mock (DEBUG only)")
                    return@runCatching BindWalletMockApi.bindWallet(walletAddress, account, accountType, countryCode, verifyCode)
                }
                throw IllegalStateException("绑定失败，请检查网络后重试")
            }
        val raw = res.body
        val httpRes = res.response
        // The tokens parsed here are only returned. They reach AuthManager when the caller passes
        // this response to adoptBoundSession.
        parseBindBySignResponse(raw, httpRes, accountType, account)
    }

    /**
     * UTF-8 URL encoding, the same as the local enc helper in bindWalletToAccount.
     */
    private fun encodeForBind(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * 切换为绑定账号的会话：用新的 accessToken / refreshToken / userId 写入 AuthManager。
     *
     * @return true 表示已写入有效的绑定账号 token（accessToken + userId>0）
     */
    fun adoptBoundSession(resp: BindWalletResponse): Boolean {
        val at = resp.accessToken
        val uid = resp.userId ?: 0L
        // Nothing is written unless there is both an access token and a positive userId. For
        // example, a response with code 1 but no user id returns false and leaves the current
        // session untouched.
        if (at.isNullOrEmpty() || uid <= 0L) {
            return false
        }
        // The refresh token falls back to an empty string, and the session is always marked bound.
        authManager.saveTokens(
            at,
            resp.refreshToken ?: "",
            uid,
            true
        )
        Log.d("ExchangeRepo", "adoptBoundSession: switched session to bound account uid=$uid")
        return true
    }

    private fun parseBindBySignResponse(rawJson: String, httpResponse: Response, accountType: String, accountInput: String): BindWalletResponse {
        // Any code other than 1 returns the server's code and message with no token fields.
        val result = gson.fromJson(rawJson, ApiResponse::class.java)
        if (result.code != 1) {
            return BindWalletResponse(code = result.code, message = result.message)
        }
        @Suppress("UNCHECKED_CAST")
        val dataMap = result.data as? Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        val userMap = dataMap?.get("user") as? Map<String, Any?>
        // Tokens come first from the response headers (camel-case, then lower-case), and only then
        // from data.accessToken, the reverse of parseLoginResponse's order. A missing token
        // becomes an empty string, which adoptBoundSession rejects.
        val accessToken = httpResponse.header("accessToken")
            ?: httpResponse.header("accesstoken")
            ?: dataMap?.get("accessToken")?.toString()
            ?: ""
        val refreshToken = httpResponse.header("refreshToken")
            ?: httpResponse.header("refreshtoken")
            ?: dataMap?.get("refreshToken")?.toString()
            ?: ""
        // userId is read only from data.user.id, and only as a number; a string id leaves it null.
        val userId = (userMap?.get("id") as? Number)?.toLong()
        val mobileRaw = userMap?.get("mobile") as? String
        val emailRaw = userMap?.get("email") as? String

        // 根据账号类型构建脱敏账号显示
        // 手机号: 138****1234 (前3位+后4位)
        // 邮箱:   ab***@example.com (前2位+***+@域名)
        val mobileDisplay = when {
            // The masked mobile keeps the first three and last four characters, so "12345678901"
            // becomes "123****8901". A value shorter than seven characters, or an email account,
            // gives null.
            accountType == "mobile" && !mobileRaw.isNullOrBlank() && mobileRaw.length >= 7 ->
                "${mobileRaw.take(3)}****${mobileRaw.takeLast(4)}"
            else -> null
        }
        val emailDisplay = when {
            // The masked email keeps two characters of the local part and the whole domain, so
            // "xyz@d" becomes "xy***@d". limit = 2 means only the first @ splits.
            accountType == "email" && !emailRaw.isNullOrBlank() && emailRaw.contains("@") -> {
                val parts = emailRaw.split("@", limit = 2)
                "${parts[0].take(2)}***@${parts[1]}"
            }
            else -> null
        }

        return BindWalletResponse(
            code = 1,
            message = result.message,
            accessToken = accessToken,
            refreshToken = refreshToken,
            userId = userId,
            mobileMasked = mobileDisplay,
            emailMasked = emailDisplay
        )
    }

    // ==================== 检查钱包绑定状态 ====================

    /**
     * 检查该 wallet 地址是否已绑定过账号。
     * 所有地址都请求失败时返回 bound=false。
     */
    suspend fun checkWalletBinding(walletAddress: String? = null): Result<CheckWalletBindingResponse> {
        return try {
            // An explicit address wins over the stored one. With neither, error() throws and the
            // catch returns a failure.
            val addr = walletAddress ?: authManager.getWalletAddress() ?: error("钱包地址未就绪")
            val urls = listOf(
                "https://gateway.example/prozuul/userProbe/userLogin/user/checkWalletBinding?walletAddress=$addr",
                "https://auth.gateway.example/prozuul/userProbe/userLogin/user/checkWalletBinding?walletAddress=$addr"
            )
            val body = getJsonWithFallback(urls)
            if (body != null) {
                // bound is read whatever the response code; a non-boolean or missing bound counts
                // as false, and userId is kept only when it is numeric.
                val result = gson.fromJson(body, ApiResponse::class.java)
                @Suppress("UNCHECKED_CAST")
                val dataMap = result.data as? Map<String, Any?>
                val bound = dataMap?.get("bound") as? Boolean ?: false
                val userId = (dataMap?.get("userId") as? Number)?.toLong()
                val name = dataMap?.get("name") as? String
                Result.success(CheckWalletBindingResponse(
                    code = result.code,
                    message = result.message,
                    bound = bound,
                    userId = userId,
                    name = name
                ))
            } else {
                Log.w("ExchangeRepo", "checkWalletBinding all URLs failed → default bound=false")
                // A network failure comes back as a successful result with bound=false, so the
                // bound field alone does not tell it apart from an unbound wallet.
                Result.success(CheckWalletBindingResponse(code = 1, message = "fallback default", bound = false))
            }
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Form-encoded POST over the same URL list. Unlike the JSON helpers it logs nothing, skips
     * non-2xx replies and swallowed exceptions silently, and returns the body text of the first
     * 2xx reply at once.
     */
    private suspend fun postFormWithFallback(urls: List<String>, formBody: String): String? =
        withContext(Dispatchers.IO) {
            for (url in urls) {
                try {
                    val request = Request.Builder().url(url)
                        .post(formBody.toRequestBody("application/x-www-form-urlencoded".toMediaType()))
                        .applyGatewayAuthHeaders().build()
                    authClient.newCall(request).execute().use { r ->
                        if (r.isSuccessful) return@withContext r.body?.string()
                    }
                } catch (_: Exception) { }
            }
            null
        }

    // ==================== 6. 发送钱包解绑验证码 ====================

    /**
     * 发送钱包解绑验证码
     *
     * @param account     要解绑的手机号或邮箱
     * @param accountType "mobile" 或 "email"
     * @param countryCode 国家区号（仅手机号时需要，默认 "86"）
     * @return SendVerifyCodeResponse（复用）
     */
    suspend fun sendUnbindVerifyCode(
        account: String,
        accountType: String,
        countryCode: String? = "86"
    ): Result<SendVerifyCodeResponse> = runCatching {
        // Builds account=...&accountType=... with every value URL-encoded, adding countryCode (86
        // by default) only for mobile. For example, account "x y" with type "email" gives
        // "account=x+y&accountType=email".
        val formBody = buildString {
            append("account=").append(encodeForUnbind(account))
            append("&accountType=").append(encodeForUnbind(accountType))
            if (accountType == "mobile") {
                append("&countryCode=").append(encodeForUnbind(countryCode ?: "86"))
            }
        }
        val urls = listOf(
            "https://gateway.example/prozuul/userProbe/userLogin/user/sendUnbindVerifyCode",
            "https://auth.gateway.example/prozuul/userProbe/userLogin/user/sendUnbindVerifyCode"
        )
        val response = postFormWithFallback(urls, formBody)
        // As in sendVerifyCode, codes 1, 0 and 200 fold into 1.
        if (response != null) {
            val result = gson.fromJson(response, ApiResponse::class.java)
            val code = result.code
            val ok = code == 1 || code == 0 || code == 200
            SendVerifyCodeResponse(code = if (ok) 1 else code, message = result.message)
        } else {
            Log.w("ExchangeRepo", "sendUnbindVerifyCode all URLs failed (network)")
            // A network failure is a successful Result with code -1 and no message, not a failed
            // Result.
            SendVerifyCodeResponse(code = -1, message = null)
        }
    }

    /**
     * Same UTF-8 encoding helper as encodeForBind.
     */
    private fun encodeForUnbind(value: String): String = URLEncoder.encode(value, "UTF-8")

    suspend fun unbindProbePhoneFromAccount(
        account: String,
        accountType: String,
        verifyCode: String,
        countryCode: String? = null
    ): Result<UnbindWalletResponse> = runCatching {
        // 仅手机号账户携带国家区号，缺省为 86
        val request = UnbindWalletRequest(
            "pure", account, accountType,
            if (accountType == "mobile") countryCode ?: "86" else null,
            verifyCode
        )
        val json = gson.toJson(request)
        val urls = listOf(
            "https://exchange.example/prozuul/userProbe/userLogin/user/unbindProbePhoneFromAccount",
            "https://auth.exchange.example/prozuul/userProbe/userLogin/user/unbindProbePhoneFromAccount"
        )
        // Sent through postJsonWithFallback, so the session headers go along with every attempt.
        val bodyStr = postJsonWithFallback(urls, json)
        bodyStr?.let {
            val apiResp = gson.fromJson(it, ApiResponse::class.java)
            // Only code 1 is success. The data fields are read loosely: rebound defaults to false,
            // and cooldownUntil is kept only when it is numeric.
            if (apiResp.code != 1) {
                UnbindWalletResponse(code = apiResp.code, message = apiResp.message)
            } else {
                val dataMap = (apiResp.data as? Map<*, *>)
                UnbindWalletResponse(
                    code = 1,
                    message = apiResp.message,
                    unboundWalletMasked = dataMap?.get("unboundWalletMasked") as? String,
                    rebound = dataMap?.get("rebound") as? Boolean ?: false,
                    newWalletMasked = dataMap?.get("newWalletMasked") as? String,
                    cooldownUntil = (dataMap?.get("cooldownUntil") as? Number)?.toLong()
                )
            }
        } ?: run {
            Log.w(TAG, "unbindProbePhoneFromAccount all URLs failed (network)")
            // A network failure again comes back as code -1 inside a successful Result.
            UnbindWalletResponse(-1, null)
        }
    }

    fun getLastLoginError(): LoginBusinessException? = lastLoginError
    fun isLoggedIn(): Boolean = authManager.isAuthenticated()
    val isBoundSession: Boolean get() = authManager.isBoundAccount()
    fun getCurrentUserId(): Long = authManager.getUserId()

    /** 标记为未绑定并清除本地会话。 */
    fun clearSessionForUnbind() {
        authManager.markUnboundAndClear()
    }

    suspend fun ensureAuthenticated(): Boolean {
        // An authenticated session returns true without checking userId. The key fetch runs on
        // both paths, so RSA encryption is ready for password calls.
        if (authManager.isAuthenticated()) {
            fetchPublicKeyIfNeeded()
            return true
        }
        val result = login()
        // Only LoginBusinessException failures are remembered here. Network and other failures
        // leave null, and a success clears the value again below.
        lastLoginError = result.exceptionOrNull() as? LoginBusinessException
        if (result.isFailure) {
            Log.e(TAG, "Auth failed: ${result.exceptionOrNull()?.message}")
        } else {
            lastLoginError = null
            fetchPublicKeyIfNeeded()
        }
        // Needs both a successful login and a positive stored userId.
        return result.isSuccess && authManager.getUserId() > 0L
    }

    /** 拉取 RSA 公钥并注入 RsaCryptoUtil；已持有公钥时跳过。 */
    private suspend fun fetchPublicKeyIfNeeded() {
        // Skipped once a key is held, so the key request repeats on later calls only until one
        // fetch succeeds.
        if (RsaCryptoUtil.hasPublicKey()) return
        try {
            val resp = api.getPublicKey()
            if (resp.isSuccess && resp.data != null) {
                val key = resp.data.toString()
                // A key is taken only when it is longer than 50 characters; shorter data is
                // ignored without a log line.
                if (key.isNotEmpty() && key.length > 50) {
                    RsaCryptoUtil.setPublicKey(key)
                    Log.d(TAG, "RSA public key loaded (${key.length} chars)")
                }
            }
        } catch (e: Exception) {
            // Failures are logged and swallowed, so callers only notice through their own encrypt
            // step coming back null.
            Log.w(TAG, "Failed to fetch RSA public key: ${e.message}")
        }
    }

    /** 初始化资金密码：明文 → RSA 加密 → initAssetPwd。 */
    suspend fun setFundPassword(newPwd: String): Result<Unit> = try {
        // The key is fetched first so encrypt has one to use. A null ciphertext becomes an
        // exception and then a failed Result.
        fetchPublicKeyIfNeeded()
        val enc = RsaCryptoUtil.encrypt(newPwd) ?: throw Exception("密码加密失败")
        val resp = api.initAssetPwd(enc)
        if (resp.isSuccess) Result.success(Unit) else Result.failure(Exception(resp.message ?: "资金密码设置失败"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * 修改资金密码。
     *
     * 流程：
     * 1. 拉取（或使用缓存的）RSA 公钥；
     * 2. 用 RSA 公钥分别加密旧密码和新密码；
     * 3. 调 api.updateAssetPwd 提交密文。
     */
    suspend fun changeFundPassword(oldPwd: String, newPwd: String): Result<Unit> {
        try {
            // Old and new passwords are encrypted separately into two ciphertexts, and either
            // failure aborts before the API call.
            fetchPublicKeyIfNeeded()
            val encOld = RsaCryptoUtil.encrypt(oldPwd) ?: throw Exception("密码加密失败")
            val encNew = RsaCryptoUtil.encrypt(newPwd) ?: throw Exception("密码加密失败")
            val response = api.updateAssetPwd(encOld, encNew)
            return if (response.isSuccess) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(response.message ?: "资金密码修改失败"))
            }
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    /**
     * ProbePhone 钱包签名重置资金密码。
     *
     * 流程：
     * 1. 拉 challenge → 返回 { challenge, nonce }
     * 2. ProbePhone 对 challenge 字符串做 personal_sign
     * 3. 加密新资金密码：RsaCryptoUtil.encrypt(newPwd) → newPwd
     * 4. 提交重置：body: { nonce, signature, newPwd }
     */
    suspend fun resetFundPasswordByWalletSign(newPwd: String): Result<Unit> {
        try {
            // 1. 拉 challenge
            val challengeResp = api.probePhoneAssetPwdResetChallenge()
            // The challenge call must succeed and yield a non-blank challenge and nonce. Otherwise
            // the server message, or a default text, becomes the failure.
            val challenge = challengeResp.data?.challenge
            val nonce = challengeResp.data?.nonce
            if (!challengeResp.isSuccess || challenge.isNullOrBlank() || nonce.isNullOrBlank()) {
                throw Exception(challengeResp.message ?: "获取签名挑战失败")
            }
            // 2. ProbePhone 签名
            val signature = authManager.signPersonalMessage(challenge)
                ?: throw Exception("钱包未就绪，无法签名")
            // 3. 加密新密码
            fetchPublicKeyIfNeeded()
            // The key is fetched only after the wallet has signed, so a failed signature never
            // causes a key request.
            val encNew = RsaCryptoUtil.encrypt(newPwd) ?: throw Exception("密码加密失败")
            // 4. 提交
            val resetResp = api.resetAssetPwdByProbePhoneSign(
                ProbePhoneAssetPwdResetRequest(
                    nonce = nonce,
                    signature = signature,
                    newPwd = encNew
                )
            )
            return if (resetResp.isSuccess) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(resetResp.message ?: "资金密码重置失败"))
            }
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }
    // ==================== 账号解析（钱包地址 → pid）====================
    /**
     * 用 ProbePhone 钱包签名查询自己的 pid。
     *
     * 流程：
     * 1. 按钱包地址拉取签名 challenge
     * 2. ProbePhone 对 challenge 签名
     * 3. 提交 { walletAddress, nonce, signature } → 返回 ResolvePidResult
     */
    suspend fun resolveMyPid(walletAddress: String): Result<ResolvePidResult> {
        return try {
            // Same challenge, sign and submit sequence as the fund-password reset, but keyed by
            // the given wallet address and with nothing encrypted.
            val chResp = api.resolvePidChallenge(walletAddress)
            val challenge = chResp.data?.challenge
            val nonce = chResp.data?.nonce
            if (!chResp.isSuccess || challenge.isNullOrBlank() || nonce.isNullOrBlank()) {
                throw Exception(chResp.message ?: "获取签名挑战失败")
            }
            val signature = authManager.signPersonalMessage(challenge)
                ?: throw Exception("钱包未就绪，无法签名")

            val resolveResp = api.resolvePidBySign(
                ResolvePidRequest(
                    walletAddress = walletAddress,
                    nonce = nonce,
                    signature = signature
                )
            )
            val data = resolveResp.data
            // Success needs both a success flag and non-null data.
            if (resolveResp.isSuccess && data != null) {
                Result.success(data)
            } else {
                Result.failure(Exception(resolveResp.message ?: "查询账号失败"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Get open orders from beginTime=0 to now. */
    suspend fun getOpenOrders(symbol: String? = null, page: Int = 1): Result<List<SpotOrder>> {
        return try {
            // The side and source values are fixed strings. page is passed through at 20 per page,
            // so page 2 asks for orders 21 to 40.
            val params = mapOf(
                "userId" to authManager.getUserId(),
                "symbol" to (symbol ?: "ALL"),
                "side" to "0",
                "beginTime" to 0L,
                "endTime" to System.currentTimeMillis(),
                "source" to "3",
                "pageNum" to page,
                "pageSize" to 20,
            )
            val resp = api.findOpenOrders(params)
            if (resp.isSuccess) {
                // The unchecked cast throws if data is null or not an object, and the catch below
                // turns that into a failure.
                @Suppress("UNCHECKED_CAST")
                val dataMap = resp.data as Map<String, Any>
                Result.success(parseOrderList(dataMap))
            } else {
                Result.failure(Exception(resp.message ?: "Failed"))
            }
        } catch (e: Exception) { Result.failure(e) }
    }

    /** Get order history. Same params, different endpoint. */
    suspend fun getOrderHistory(symbol: String? = null, page: Int = 1): Result<List<SpotOrder>> {
        return try {
            // Same parameters as getOpenOrders; only the endpoint differs.
            val params = mapOf(
                "userId" to authManager.getUserId(),
                "symbol" to (symbol ?: "ALL"),
                "side" to "0",
                "beginTime" to 0L,
                "endTime" to System.currentTimeMillis(),
                "source" to "3",
                "pageNum" to page,
                "pageSize" to 20,
            )
            val resp = api.findHistoryOrders(params)
            if (resp.isSuccess) {
                @Suppress("UNCHECKED_CAST")
                val dataMap = resp.data as Map<String, Any>
                Result.success(parseOrderList(dataMap))
            } else {
                Result.failure(Exception(resp.message ?: "Failed"))
            }
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Get user assets via [getUserAssetsPaged], which combines two calls:
     * 1. findExchangeUserAsset → per-coin balances (available, frozen, total)
     * 2. getCoinConfigPage → a page of coin configs with their deposit/withdraw flags
     * These are matched by uppercase(coinName). Only deposit/withdraw flags come from the config;
     * balances come from the user asset response.
     */
    suspend fun getUserAssets(): Result<List<UserAsset>> {
        // Asks for 200 configs in one page and drops the hasMore flag. A failure keeps its
        // original exception.
        val result = getUserAssetsPaged(pageSize = 200)
        return if (result.isSuccess) {
            Result.success(result.getOrThrow().first)
        } else {
            Result.failure(result.exceptionOrNull()!!)
        }
    }

    /**
     * Paginated variant. Returns (assets, hasMore).
     */
    suspend fun getUserAssetsPaged(pageSize: Int = 200): Result<Pair<List<UserAsset>, Boolean>> {
        return try {
            // Call 1: per-coin balances
            val userParams = mapOf("userId" to authManager.getUserId())
            val userResp = api.findExchangeUserAsset(userParams)
            // Balances count only with code 1 or 200; otherwise the map is empty and every coin
            // shows zero. Keys are upper-cased, so "usdt" and "USDT" match.
            val userCoins: Map<String, UserAsset> = if (userResp.code == 1 || userResp.code == 200) {
                (userResp.data ?: emptyList()).associateBy { it.coinName.uppercase() }
            } else emptyMap()

            // Call 2: page of coin configs
            val coinParams = mapOf(
                "pageNum" to 1,
                "pageSize" to pageSize,
                "asset" to true,
                "c2cEnable" to false,
            )
            val coinResp = api.getCoinConfigPage(coinParams)
            // The config page counts only with code 200. Any other code gives no coins and so an
            // empty asset list.
            val coins: List<CoinConfig> = if (coinResp.code == 200) coinResp.data ?: emptyList() else emptyList()

            // Pro-Zuul pagination: when pageSize coins returned, there may be more
            val hasMore = coins.size >= pageSize

            // Merge by coin: iterate configs and look up balances
            val rawAssets = coins.map { config ->
                val coinKey = config.coinName.uppercase()
                // Assets come from the config list, so a coin with a balance but no config is not
                // shown, and a config with no balance shows zeros. hasMore above is true when the
                // page came back full, for example 200 configs for pageSize 200.
                val balance = userCoins[coinKey]
                UserAsset(
                    coinName = config.coinName,
                    coinId = config.id,
                    available = balance?.available ?: 0.0,
                    frozen = balance?.frozen ?: 0.0,
                    totalBalance = balance?.totalBalance ?: 0.0,
                    usdtValue = balance?.usdtValue ?: 0.0,
                    depositEnable = config.depositEnable,
                    withdrawEnable = config.withdrawEnable,
                )
            }

            // Sort: holding coins first (available > 0 or frozen > 0), then by USDT value and
            // total balance descending, then by coinId ascending.
            val assets = rawAssets.sortedWith(
                compareByDescending<UserAsset> { it.available > 0 || it.frozen > 0 }
                    .thenByDescending { it.usdtValue }
                    .thenByDescending { it.totalBalance }
                    .thenBy { it.coinId }
            )
            // The sort puts holdings first: a coin with frozen 1.0 and value 0 comes before a coin
            // with nothing held but value 5.0. Ties are broken by usdtValue, then totalBalance,
            // then coinId ascending.
            Result.success(assets to hasMore)
        } catch (e: Exception) {
            // Fallback: single call path
            val resp = apiCall { api.findExchangeUserAsset(mapOf("userId" to authManager.getUserId())) }
            // Any exception on the merged path falls back to the raw balance list through apiCall.
            // That list is unsorted, hasMore is false, and apiCall may log in again on 9998 or
            // 9999.
            if (resp.isSuccess) Result.success(resp.getOrThrow() to false)
            else Result.failure(resp.exceptionOrNull()!!)
        }
    }

    // ========== 交易所资产 ==========

    suspend fun getExchangeAssets(): Result<List<UserAsset>> = apiCall { api.getExchangeUserAsset() }

    suspend fun getDepositCoins(): List<CoinConfig> {
        return try {
            // only deposit-enabled coins that have a name
            val resp = api.getCoinConfigPage(mapOf("pageNum" to 1, "pageSize" to 99, "depositEnable" to 1))
            // Codes 200 and 1 pass. The list is filtered again on the client, keeping only
            // deposit-enabled coins with a non-blank name, at most 99 from the first page.
            if (resp.code == 200 || resp.code == 1) (resp.data ?: emptyList()).filter { it.depositEnable && it.coinName.isNotBlank() }
            else emptyList()
        } catch (e: Exception) { Log.e(TAG, "getDepositCoins error: ${e.message}"); emptyList() }
    }

    /** 获取 SHKD 可用余额（直接从 findExchangeUserAsset API）*/
    suspend fun getShkdAvailable(): Double {
        return try {
            val resp = api.findExchangeUserAsset(mapOf("userId" to authManager.getUserId()))
            if (resp.code == 1 || resp.code == 200) {
                // Matches the coin name ignoring case. A failure, a non-OK code and a missing coin
                // all give 0.0, the same as an empty balance.
                resp.data?.firstOrNull { it.coinName.equals("SHKD", ignoreCase = true) }?.available ?: 0.0
            } else 0.0
        } catch (e: Exception) { Log.e(TAG, "getShkdAvailable error: ${e.message}"); 0.0 }
    }

    suspend fun getAssetStat(): AssetStat? {
        return try {
            val resp = api.getAssetStat(mapOf("coin" to "", "type" to "all"))
            // null stands for both an exception and a non-success reply.
            if (resp.isSuccess) resp.data else null
        } catch (_: Exception) { null }
    }

    // ========== 法币资产 ==========

    suspend fun getFiatUserAssets(): Result<List<UserAsset>> {
        return try {
            val r = api.queryFiatUserAssetList(mapOf("userId" to authManager.getUserId()))
            if (r.isSuccess) {
                // The fiat fields are passed positionally into UserAsset in the order available,
                // freeze, balance.
                val list = (r.data ?: emptyList()).map { UserAsset(it.coinName, it.coinId, it.available, it.freeze, it.balance) }
                Result.success(list)
            } else Result.failure(Exception(r.message ?: "法币资产加载失败"))
        } catch (e: Exception) { Result.failure(e) }
    }

    // ========== 汇率（法币价值估算用）==========

    suspend fun getUsdCnhRate(): Double {
        return try {
            val resp = api.getFxRates()
            // Reads the "USD/CNH" entry of data as a number. A missing entry, a non-number or any
            // failure gives 0.0, so 0 means no rate is known.
            if (resp.isSuccess) (resp.data as? Map<*, *>)?.get("USD/CNH")
                ?.let { (it as? Number)?.toDouble() } ?: 0.0
            else 0.0
        } catch (_: Exception) { 0.0 }
    }

    // ========== 通用 ==========

    suspend fun getCoinConfigs(): Result<List<CoinConfig>> = apiCall { api.getCoinConfigList() }

    // ═══════════════════════════════════════
    // WITHDRAWABLE COINS
    // ═══════════════════════════════════════

    /**
     * Returns the coins that can be withdrawn and have a non-blank name.
     */
    suspend fun getWithdrawCoins(): List<CoinConfig> {
        return try {
            // Like getDepositCoins but for withdrawals, again limited to one page of 99.
            val resp = api.getCoinConfigPage(mapOf("pageNum" to 1, "pageSize" to 99, "withdrawEnable" to 1))
            if (resp.code == 200 || resp.code == 1) {
                (resp.data ?: emptyList()).filter { it.withdrawEnable && it.coinName.isNotBlank() }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "getWithdrawCoins error: ${e.message}")
            emptyList()
        }
    }

    // ═══════════════════════════════════════
    // ASSET WITHDRAWAL ADDRESS BOOK (提币地址簿)
    // ═══════════════════════════════════════

    /**
     * Returns one page (50 entries) of the user's withdrawal addresses,
     * optionally filtered by coin name. Entries with a blank address are dropped.
     */
    suspend fun getWithdrawAddressBook(coinName: String? = null, page: Int = 1): List<CoinAddressBean> {
        return try {
            val userId = authManager.getUserId()
            // A blank coin name is sent as null, which means no filter. Pages hold 50 entries.
            val resp = api.getWithdrawAddressBook(userId, coinName?.takeIf { it.isNotBlank() }, page, 50)
            if (resp.code == 200 || resp.code == 1) {
                (resp.data ?: emptyList()).filter { it.address.isNotBlank() }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "getWithdrawAddressBook error: ${e.message}")
            emptyList()
        }
    }

    // ═══════════════════════════════════════
    // C2C TRANSACTION RECORDS (C2C 交易记录)
    // ═══════════════════════════════════════

    /**
     * Returns one page (20 entries) of C2C records, optionally filtered by coin name.
     */
    suspend fun getC2CRecords(coinName: String? = null, page: Int = 1): List<P2pRecord> {
        return try {
            val reqData = mutableMapOf<String, Any>("pageNum" to page, "pageSize" to 20)
            // The coin filter key is added only for a non-blank name, and the page size is fixed
            // at 20.
            if (!coinName.isNullOrBlank()) reqData["coinName"] = coinName
            val resp = api.queryC2CList(reqData)
            // Non-success codes and exceptions both yield an empty list, so an empty result does
            // not prove the user has no records.
            if (resp.code == 200 || resp.code == 1) resp.data ?: emptyList()
            else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "getC2CRecords error: ${e.message}")
            emptyList()
        }
    }

    // ═══════════════════════════════════════
    // FIAT ASSET TRANSFER (法币资产划转)
    // ═══════════════════════════════════════

    /**
     * Transfers an amount of a coin for the current user.
     * @param coinId coin ID
     * @param coinName coin name
     * @param amount transfer amount
     * @param transType transfer type
     * @param chain chain, 8 by default
     */
    suspend fun fiatAssetTransfer(coinId: Int, coinName: String, amount: Double, transType: Int, chain: Int = 8) = apiCall {
        // The userId is read from AuthManager when the request is built. chain is 8 unless the
        // caller passes another value.
        api.fiatAssetTrans(mapOf("userId" to authManager.getUserId(), "coinId" to coinId, "coinName" to coinName, "amount" to amount, "transType" to transType, "chain" to chain))
    }

    /**
     * Returns the "fee" and "tcoFee" values for a coin (0.0 where missing),
     * or null if the request fails.
     */
    suspend fun getWithdrawFeeDynamic(coinName: String): Pair<Double, Double>? {
        return try {
            val resp = api.getWithdrawFee(mapOf("coinName" to coinName))
            if (resp.code == 200 || resp.code == 1) {
                val d = resp.data as? Map<*, *>
                // Fees are read as numbers, so a string fee becomes 0.0, whereas a failed call
                // returns null.
                val fee = (d?.get("fee") as? Number)?.toDouble() ?: 0.0
                val tcoFee = (d?.get("tcoFee") as? Number)?.toDouble() ?: 0.0
                Pair(fee, tcoFee)
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "getWithdrawFeeDynamic error: ${e.message}")
            null
        }
    }

    /**
     * The body map adds authManager.getUserId(), read when the request is built, so callers never pass
     * a user id; the amount goes as a Double.
     */
    suspend fun internalTransfer(coinName: String, amount: Double, from: String, to: String) =
        apiCall { api.internalTransfer(mapOf(
            "coinName" to coinName,
            "amount" to amount,
            "fromAccount" to from,
            "toAccount" to to,
            "userId" to authManager.getUserId()
        )) }

    // Futures
    suspend fun getFuturesSymbols() = apiCall { api.getFuturesSymbols() }
    /**
     * These futures calls add nothing beyond apiCall: success data or a failure, with one re-login
     * retry on codes 9998 and 9999.
     */
    suspend fun getFuturesSymbolConfig(symbol: String) = apiCall { api.getFuturesSymbolConfig(symbol) }
    suspend fun getFundingRate(symbol: String) = apiCall { api.getFundingRate(symbol) }
    suspend fun placeFuturesOrder(request: FuturesOrderRequest) = apiCall { api.placeFuturesOrder(request) }

    /**
     * Passed straight to apiCall, so a rejected token triggers the re-login and a single retry.
     */
    suspend fun cancelFuturesOrder(orderId: String): Result<Any> {
        return apiCall { api.cancelFuturesOrder(orderId) }
    }

    suspend fun getFuturesPositions(symbol: String? = null): Result<List<FuturesPosition>> {
        // The repository supplies the userId, and a null symbol is passed on as null.
        return apiCall { api.getFuturesPositions(symbol, userId = authManager.getUserId()) }
    }

    suspend fun getFuturesOpenOrders(symbol: String? = null): Result<List<FuturesOpenOrder>> {
        return apiCall { api.getFuturesOpenOrders(symbol, userId = authManager.getUserId()) }
    }

    suspend fun getFuturesBalance(symbol: String): Result<FuturesBalance> {
        return apiCall { api.getFuturesBalance(symbol, authManager.getUserId()) }
    }

    suspend fun getFuturesBalanceList(): Result<List<FuturesBalance>> {
        return apiCall { api.getFuturesBalanceList(userId = authManager.getUserId()) }
    }

    // === Futures Extra ===

    suspend fun getFuturesUserConfig(symbol: String): Result<FuturesUserConfig> = apiCall {
        api.getFuturesUserConfig(symbol, authManager.getUserId())
    }

    suspend fun updateFuturesConfig(symbol: String, leverage: Int, marginMode: String): Result<Any> = apiCall {
        // Unlike the futures reads, this update sends no userId.
        api.updateFuturesUserConfig(mapOf("symbol" to symbol, "leverage" to leverage, "marginMode" to marginMode))
    }

    suspend fun setTpSl(positionId: String, takeProfit: Double?, stopLoss: Double?): Result<Any> = apiCall {
        // A null take-profit or stop-loss is still placed in the map as a null value.
        api.setTpSl(mapOf("positionId" to positionId, "takeProfit" to takeProfit, "stopLoss" to stopLoss))
    }

    // === Account Health ===

    suspend fun getAccountHealth(): Result<AccountHealth> = apiCall {
        api.getAccountHealth(authManager.getUserId())
    }

    // === P2P Offers ===

    suspend fun getP2POffers(
        coinName: String? = null, priceCoin: String? = null,
        payType: Int? = null, page: Int = 1
    ): Result<List<P2POffer>> = apiCall {
        // Filters left null stay in the map as null entries, and each page holds 10 offers.
        api.getP2PPricing(mapOf(
            "coinName" to coinName, "priceCoin" to priceCoin,
            "payType" to payType, "pageNum" to page, "pageSize" to 10
        ))
    }

    suspend fun initiateP2POrder(offerId: String, amount: Double, payType: Int): Result<Any> = apiCall {
        api.initiateP2POrder(mapOf("offerId" to offerId, "amount" to amount, "payType" to payType))
    }

    suspend fun getSmartGridParams(symbol: String, investment: Double) = apiCall {
        api.getSmartGridParams(SmartModeRequest(symbol, investment))
    }

    suspend fun createGridStrategy(request: CreateGridRequest) = apiCall {
        api.createGridStrategy(request)
    }

    /**
     * A null status is passed on unchanged.
     */
    suspend fun getGridStrategies(status: String? = null) = apiCall {
        api.getGridStrategies(status)
    }

    suspend fun getGridDashboard(strategyId: Long) = apiCall {
        api.getGridDashboard(strategyId)
    }

    // ---- Grid trading ----

    suspend fun pauseGrid(id: Long): Result<Any> = apiCall { api.pauseGridStrategy(id) }

    suspend fun resumeGrid(id: Long): Result<Any> = apiCall { api.resumeGridStrategy(id) }

    suspend fun stopGrid(id: Long): Result<Any> = apiCall { api.stopGridStrategy(id) }

    // ---- Grid trading pairs ----

    suspend fun getGridTradingPairs(): Result<List<GridTradingPair>> = apiCall { api.getGridTradingPairs() }

    // ---- Earn ----

    suspend fun getEarnProducts(): Result<EarnSummary> = apiCall { api.getEarnProducts() }

    suspend fun getEarnProductsPublic(): Result<List<EarnProduct>> = apiCall { api.getEarnProductsPublic() }

    // ═══════════════════════════════════════════════════════════════
    // Earn 收益平台
    // ═══════════════════════════════════════════════════════════════

    suspend fun getEarnProductDetail(coinName: String): Result<EarnProduct> = apiCall {
        api.getEarnProductDetail(coinName)
    }

    suspend fun earnDeposit(coinName: String, amount: Double): Result<EarnProduct> = apiCall {
        api.earnDeposit(EarnDepositRequest(coinName, amount))
    }

    suspend fun earnRedeem(coinName: String, amount: Double): Result<EarnProduct> = apiCall {
        api.earnRedeem(EarnRedeemRequest(coinName, amount))
    }

    // Pages are fetched 20 records at a time.
    suspend fun getEarnHistory(coinName: String? = null, type: String? = null, page: Int = 1): Result<List<EarnHistoryRecord>> = apiCall {
        api.getEarnHistory(coinName, type, page, 20)
    }

    suspend fun getWindProducts(): Result<WindAllResponse> = apiCall { api.windTurbineProducts() }

    // 风力发电
    suspend fun getWindOrders(status: String, page: Int = 1): Result<List<WindProduct>> = apiCall { api.windTurbineOrders(WindOrdersRequest(page, 20, status)) }
    /**
     * The fund password goes into the request as given; no RSA encryption happens on this path.
     */
    suspend fun windPurchase(id: String, level: String, fundPassword: String): Result<Any> = apiCall { api.windTurbinePurchase(WindPurchaseRequest(id, level, fundPassword)) }
    suspend fun getWindOrderDetail(id: String): Result<WindProduct> = apiCall { api.windTurbineOrderDetail(WindOrderDetailRequest(id)) }
    suspend fun getWindEarnings(): Result<WindEarnings> = apiCall { api.windTurbineEarnings() }
    /**
     * Withdraw records use the same 20-per-page size as the wind orders.
     */
    suspend fun getWindWithdrawRecords(page: Int = 1): Result<List<WindOrderRecord>> = apiCall { api.windTurbineWithdrawRecords(PageRequest(page, 20)) }

    /** 风机提现; amount 为空或不大于 0 时不传金额 */
    suspend fun windWithdraw(amount: Double? = null): Result<WindWithdrawResult> {
        return apiCall {
            api.windTurbineWithdraw(
                if (amount != null && amount > 0.0) mapOf("amount" to amount) else emptyMap()
            )
        }
    }

    // ═══ 统一鉴权: 获取用户信息并校验与本地登录态一致 ═══
    suspend fun getUserInfo(): Result<UserInfo> {
        return apiCall {
            // The stored userId is read inside the lambda, so apiCall's retry after a re-login
            // uses the fresh id.
            val userId = authManager.getUserId()
            api.getUserInfo(userId)
        }.mapCatching { userInfo ->
            // ════ 安全防线: 服务端返回的 mobile 字段不应有值 ════
            // 一旦拿到带 mobile 的数据, 视为污染数据, 立即清空登录态
            val serverPhone = userInfo.mobile
            // Runs only on success, and mapCatching turns the throws below into failures. A phone
            // on a non-bound session clears the tokens before failing.
            if (!serverPhone.isNullOrEmpty() && !authManager.isBoundAccount()) {
                Log.e("ExchangeRepo",
                    "🚨 POISONED state: ProbePhone user has phone=${userInfo.mobile}, clearing auth")
                authManager.clearTokens()
                throw Exception("账户状态异常 (跨用户污染), 已清空登录态, 请重新进入")
            }

            // ════ 安全防线: 服务端 userId 应该等于本地存的 user_id ════
            // 如果服务端返回了与本地不一致的 userId, 也说明数据串了
            if (userInfo.userId > 0L && userInfo.userId != authManager.getUserId()) {
                Log.e("ExchangeRepo",
                    "🚨 SECURITY: userId mismatch! local=${authManager.getUserId()}, server=${userInfo.userId}")
                // A server userId of 0 skips this check; any other mismatch clears the tokens.
                authManager.clearTokens()
                throw Exception("用户ID不匹配, 已清空登录态, 请重新进入")
            }

            // 保存服务端返回的邀请码
            userInfo.inviteCode?.takeIf { it.isNotEmpty() }?.let {
                // Only a non-empty code overwrites the stored invite code.
                authManager.saveInviteCode(it)
            }
            userInfo
        }
    }

    /** 查询交易密码设置状态 */
    suspend fun getFundPasswordSet(): Result<Boolean> {
        return try {
            val userId = authManager.getUserId()
            // Calls the API directly rather than through apiCall. An expired session is therefore
            // reported as a failure with its code, and no re-login happens.
            val response = api.getUserInfo(userId)
            val data = response.data
            if (response.isSuccess && data != null) {
                Result.success(data.fundPasswordSet)
            } else {
                Result.failure(Exception("getFundPasswordSet code=${response.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 金融级实人认证
     *
     * 提交 realName / idCard, metaInfo 非空白时一并提交。
     *
     * @return Result 成功 -> 服务端返回的 data 字符串
     *         失败 -> 带友好文案的错误
     */
    suspend fun submitRealVerify(
        realName: String,
        idCard: String,
        metaInfo: String? = null
    ): Result<String> {
        return try {
            // metaInfo joins the body only when it has non-whitespace text.
            val body = HashMap<String, String>().apply {
                put("realName", realName)
                put("idCard", idCard)
                if (!metaInfo.isNullOrBlank()) put("metaInfo", metaInfo)
            }
            val response = api.realVerify(body)
            // Success also needs a non-blank data string. Codes 9998 and 9999 produce a
            // please-log-in-again message without any automatic re-login, and other codes carry
            // the server message or the code.
            if (response.isSuccess && !response.data.isNullOrBlank()) {
                Result.success(response.data!!)
            } else when (response.code) {
                9998, 9999 -> Result.failure(Exception("登录已失效, 请重新登录 (code=${response.code})"))
                else -> {
                    val detail = response.message?.takeIf { it.isNotBlank() }
                        ?: "服务端 code=${response.code}, 无附加信息"
                    Result.failure(Exception("金融级实人认证失败: $detail"))
                }
            }
        } catch (e: Exception) {
            // Exceptions are wrapped, so the original type is lost and only its message, or its
            // class name, survives.
            Result.failure(Exception("金融级实人认证请求失败: ${e.message ?: e.javaClass.simpleName}"))
        }
    }

    // ── 认证 ──

    suspend fun confirmCheckVerify(certifyId: String, realName: String, idCard: String): Result<UserInfo> {
        return try {
            val resp = api.checkVerify(mapOf("certifyId" to certifyId, "realName" to realName, "idCard" to idCard))
            val data = resp.data
            when {
                // Success needs non-null data; the session codes are handled as in
                // submitRealVerify.
                resp.isSuccess && data != null -> Result.success(data)
                resp.code == 9998 || resp.code == 9999 ->
                    Result.failure(Exception("登录已失效, 请重新登录"))
                else -> Result.failure(Exception("核验失败: ${resp.message?.takeIf { it.isNotBlank() } ?: "服务端 code=${resp.code}"}"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("核验请求失败: ${e.message ?: e.javaClass.simpleName}"))
        }
    }

    // ── 邀请码(项目 projId=1) ──

    /** 拉邀请信息: 从 getUserInfo 与 getInviteInfo 两个接口拼出来;
     *  任一接口失败时按无数据处理 */
    suspend fun getInviteInfo(): Result<InviteInfoData> {
        // Each call's exception is swallowed to null on its own, so one failing does not stop the
        // other.
        val userInfoResp = try { api.getUserInfo(authManager.getUserId()) } catch (e: Exception) { null }
        val myInviteCodeFromUser = userInfoResp?.data?.inviteCode

        val infoResp = try { api.getInviteInfo() } catch (e: Exception) { null }
        return try {
            // With no invite data, an empty InviteInfoData is used. The code from getInviteInfo
            // wins unless it is null or empty, in which case the one from getUserInfo is used. The
            // result is a success even when both calls failed.
            val d = infoResp?.data ?: InviteInfoData()
            // getInviteInfo 返回的 inviteCode 优先;空则用 getUserInfo 兜底
            Result.success(d.copy(inviteCode = if (d.inviteCode.isNullOrEmpty()) myInviteCodeFromUser else d.inviteCode))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 保存邀请码, 项目 projId=1 */
    suspend fun saveInviteCode(code: String): Result<Any?> = apiCall {
        // projId is sent as the string "1".
        api.saveInviteCode(mapOf("projId" to "1", "inviteCode" to code))
    }

    // ── 公告 ──

    /** 公告列表 */
    suspend fun getAnnouncements(page: Int = 1, pageSize: Int = 20): Result<List<Any>> =
        apiCall { api.getAnnouncements(page, pageSize) }

    /** 公告详情 */
    suspend fun getAnnouncementById(id: Long): Result<Map<String, Any?>> =
        apiCall { api.getAnnouncementById(id.toString()) }

    // ── 订单簿 WebSocket ──

    fun getOrderBook(): Flow<OrderBookData> = wsManager.orderBook

    /**
     * Each Flow is wsManager's own; this repository adds no buffering or mapping.
     */
    fun getMarketTicker(): Flow<MarketTicker> = wsManager.marketTicker
    fun getRecentTrades(): Flow<List<RecentTrade>> = wsManager.recentTrades
    fun getKlineData(): Flow<List<KlineData>> = wsManager.klineData
    fun getAllMarketTickers(): Flow<List<MarketTicker>> = wsManager.allMarketTickers

    fun connectWebSocket() = wsManager.connect()
    fun forceReconnectWebSocket() = wsManager.forceReconnect()
    fun connectFuturesWebSocket() = wsManager.connectFutures()
    fun disconnectWebSocket() = wsManager.disconnect()
    /**
     * oldSymbol, when given, is passed on so wsManager can switch away from it. Kline
     * subscriptions use the "getKlineData" channel name with a unit argument.
     */
    fun subscribeSymbol(symbol: String, oldSymbol: String? = null) = wsManager.switchSymbol(symbol, oldSymbol)
    fun subscribeFuturesSymbol(symbol: String, oldSymbol: String? = null) = wsManager.switchFuturesSymbol(symbol, oldSymbol)
    fun subscribeKline(symbol: String, unit: String) = wsManager.subscribe("getKlineData", symbol, unit)
    fun unsubscribeKline(symbol: String) = wsManager.unsubscribe("getKlineData", symbol)
    fun subscribeFuturesKline(symbol: String, unit: String) = wsManager.subscribeFutures("getKlineData", symbol, unit)
    fun subscribeAllMarkets() = wsManager.subscribe("get24HMarketForAll")

    // ===== Quant API =====

    suspend fun getQuantHealth(): Map<String, Any>? {
        return try {
            // Any exception becomes null after logging.
            api.getQuantHealth("https://exchange.example/prozuul/aiChat/quant/health")
        } catch (e: Exception) {
            Log.e("ExchangeRepo", "quantHealth error: ${e.message}")
            null
        }
    }

    suspend fun callQuantTool(toolName: String, arguments: Map<String, Any>): Map<String, Any>? {
        return try {
            // The body wraps the tool name and its arguments as {"name": ..., "arguments": {...}}.
            val body = mapOf("name" to toolName, "arguments" to arguments)
            api.callQuantTool("https://exchange.example/prozuul/aiChat/quant/api/call", body)
        } catch (e: Exception) {
            Log.e("ExchangeRepo", "quantTool $toolName error: ${e.message}")
            null
        }
    }

    // ===== Prediction API =====

    suspend fun getPredictionRound(symbol: String): PredictionRoundData? {
        return try {
            // Splits "BASE/QUOTE", and missing parts default to TCO and SHKD, so "BTC" gives
            // BTC/SHKD.
            val parts = symbol.split("/")
            val base = parts.getOrElse(0) { "TCO" }
            val quote = parts.getOrElse(1) { "SHKD" }
            val url = "https://exchange.example/prozuul/aiChat/prediction/round/current/$base/$quote"
            // The cast throws if the reply is not a map, and the catch then returns null.
            val result = api.getPredictionRound(url) as Map<String, Any?>
            // A reply counts when ok is true or a roundId key exists. Missing fields then take
            // defaults, such as a 15-minute interval, 50/50 odds and the SHKD unit.
            if (result["ok"] == true || result.containsKey("roundId")) {
                PredictionRoundData(
                    roundId = result["roundId"]?.toString() ?: "",
                    symbol = result["symbol"]?.toString() ?: symbol,
                    label = result["label"]?.toString() ?: symbol.substringBefore("/"),
                    startTime = (result["startTime"] as? Number)?.toLong() ?: 0L,
                    endTime = (result["endTime"] as? Number)?.toLong() ?: 0L,
                    intervalMinutes = (result["intervalMinutes"] as? Number)?.toInt() ?: 15,
                    status = result["status"]?.toString() ?: "open",
                    targetPrice = (result["targetPrice"] as? Number)?.toDouble() ?: 0.0,
                    currentPrice = (result["currentPrice"] as? Number)?.toDouble() ?: 0.0,
                    settlePrice = (result["settlePrice"] as? Number)?.toDouble(),
                    totalUp = (result["totalUp"] as? Number)?.toDouble() ?: 0.0,
                    totalDown = (result["totalDown"] as? Number)?.toDouble() ?: 0.0,
                    totalVolume = (result["totalVolume"] as? Number)?.toDouble() ?: 0.0,
                    upOdds = (result["upOdds"] as? Number)?.toInt() ?: 50,
                    downOdds = (result["downOdds"] as? Number)?.toInt() ?: 50,
                    unit = result["unit"]?.toString() ?: "SHKD"
                )
            } else null
        } catch (e: Exception) {
            Log.e("ExchangeRepo", "getPredictionRound error: ${e.message}")
            null
        }
    }

    suspend fun placePredictionBet(symbol: String, roundId: String, isUp: Boolean, amount: Double): BetResult? {
        return try {
            // userId is added from AuthManager, and isUp is sent as a JSON boolean.
            val body = mapOf(
                "symbol" to symbol,
                "roundId" to roundId,
                "isUp" to isUp,
                "amount" to amount,
                "userId" to authManager.getUserId()
            )
            val result = api.placePredictionBet(
                "https://exchange.example/prozuul/aiChat/prediction/bet", body
            ) as Map<String, Any?>
            // Accepted on ok=true or a betId. Otherwise the result is null, the same as for any
            // exception.
            if (result["ok"] == true || result.containsKey("betId")) {
                BetResult(
                    betId = result["betId"]?.toString() ?: "",
                    upOdds = (result["upOdds"] as? Number)?.toInt() ?: 50,
                    downOdds = (result["downOdds"] as? Number)?.toInt() ?: 50
                )
            } else null
        } catch (e: Exception) {
            Log.e("ExchangeRepo", "placeBet error: ${e.message}")
            null
        }
    }

    /**
     * Loads the World Cup matches with their markets and outcomes. [stage], [status] and
     * [phase] are optional query filters; a null filter is left out of the query.
     * Returns an empty list when the response is not ok or the call fails.
     */
    suspend fun getWorldCupMatches(
        stage: String? = null,
        status: String? = null,
        phase: String? = null,
    ): List<WorldCupMatch> {
        return try {
            val params = mutableListOf<String>()
            if (stage != null) params.add("stage=$stage")
            if (status != null) params.add("status=$status")
            if (phase != null) params.add("phase=$phase")
            // Filters are joined as query parameters in stage, status, phase order, so a status of
            // "live" alone gives matches?status=live, and no filters give the bare path.
            val url = "https://api.example/prozuul/exAssetV3/worldcup/matches${if (params.isEmpty()) "" else "?${params.joinToString("&")}"}"
            val resp = api.getWorldCupMatches(url)
            // Either a success code or ok=true is enough. Items come from data, or else from
            // matches.
            if (!jsonResultOk(resp) && resp["ok"] != true) return emptyList()
            val data = (resp["data"] as? List<*>)
                ?: (resp["matches"] as? List<*>)
                ?: emptyList<Any>()
            // Each item, market and outcome is cast with as. A single non-object entry therefore
            // throws, and the whole call returns an empty list.
            data.map { item ->
                val m = item as Map<*, *>
                val markets = (m["markets"] as? List<*>) ?: emptyList<Any>()
                val marketList = markets.map { mk ->
                    val mm = mk as Map<*, *>
                    WorldCupMarket(
                        id = (mm["id"] as? Number)?.toLong() ?: 0L,
                        outcomeCode = mm["outcomeCode"]?.toString() ?: "",
                        outcomeLabel = mm["outcomeLabel"]?.toString() ?: "",
                        priceYes = (mm["priceYes"] as? Number)?.toDouble() ?: 0.5,
                        priceNo = (mm["priceNo"] as? Number)?.toDouble() ?: 0.5,
                        yesStake = (mm["yesStake"] as? Number)?.toDouble() ?: 0.0,
                        noStake = (mm["noStake"] as? Number)?.toDouble() ?: 0.0,
                        totalVolume = (mm["totalVolume"] as? Number)?.toDouble() ?: 0.0,
                        status = mm["status"]?.toString() ?: "open",
                        result = mm["result"]?.toString(),
                    )
                }
                val outcomes = (m["outcomes"] as? List<*>) ?: emptyList<Any>()
                val outcomeList = outcomes.map { o ->
                    val oo = o as Map<*, *>
                    WorldCupOutcome(
                        outcomeCode = oo["outcomeCode"]?.toString() ?: "",
                        label = oo["label"]?.toString() ?: "",
                        impliedPrice = (oo["impliedPrice"] as? Number)?.toDouble() ?: 0.0,
                        odds = (oo["odds"] as? Number)?.toDouble() ?: 0.0,
                        stakeSum = (oo["stakeSum"] as? Number)?.toDouble() ?: 0.0,
                        status = oo["status"]?.toString() ?: "open",
                    )
                }
                val tA = (m["teamA"] as? Map<*, *>) ?: emptyMap<String, Any?>()
                val tB = (m["teamB"] as? Map<*, *>) ?: emptyMap<String, Any?>()
                // status prefers the phase field over status. isDraw accepts numeric 1 (including
                // Gson's 1.0) or boolean true. kickoffAt goes through parseEpochMs, so a string
                // time is read as GMT+8.
                WorldCupMatch(
                    id = (m["id"] as? Number)?.toLong() ?: 0L,
                    stage = m["stage"]?.toString() ?: "",
                    matchNo = (m["matchNo"] as? Number)?.toInt() ?: 0,
                    kickoffAt = parseEpochMs(m["kickoffAt"]),
                    venue = m["venue"]?.toString() ?: "",
                    status = (m["phase"] ?: m["status"])?.toString() ?: "scheduled",
                    scoreA = (m["scoreA"] as? Number)?.toInt() ?: 0,
                    scoreB = (m["scoreB"] as? Number)?.toInt() ?: 0,
                    isDraw = ((m["isDraw"] as? Number)?.toInt() == 1) || (m["isDraw"] == true),
                    teamA = WorldCupTeam(
                        code = tA["code"]?.toString() ?: "",
                        name = tA["name"]?.toString() ?: "",
                        flag = tA["flag"]?.toString() ?: "",
                    ),
                    teamB = WorldCupTeam(
                        code = tB["code"]?.toString() ?: "",
                        name = tB["name"]?.toString() ?: "",
                        flag = tB["flag"]?.toString() ?: "",
                    ),
                    markets = marketList,
                    outcomes = outcomeList,
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "getWorldCupMatches error: ${e.message}")
            emptyList()
        }
    }

    /**
     * Buys [amount] on the given [side] of a World Cup market. Returns the response map,
     * or null when the response is not ok or the call fails.
     */
    suspend fun worldCupBuy(marketId: Long, side: String, amount: Double): Map<String, Any>? {
        return try {
            val req = mapOf("marketId" to marketId, "side" to side, "amount" to amount)
            val resp = api.worldCupBuy("https://api.example/prozuul/exAssetV3/worldcup/buy", req)
            // Accepted on a success code or ok=true, and the whole raw response map is returned,
            // not just data.
            if (jsonResultOk(resp) || resp["ok"] == true) resp else {
                Log.w(TAG, "worldCupBuy not ok: ${resp["message"]}")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "worldCupBuy error: ${e.message}")
            null
        }
    }

    /**
     * Places a 1x2 bet on a match outcome. Always returns a map with "ok", "message" and "data".
     */
    suspend fun worldCup1x2Bet(
        matchId: Long,
        outcomeCode: String,
        amount: Double,
    ): Map<String, Any?> {
        return try {
            val req = mapOf("matchId" to matchId, "outcomeCode" to outcomeCode, "amount" to amount)
            val resp = api.worldCup1x2Bet("https://api.example/prozuul/exAssetV3/worldcup/1x2/bet", req)
            // Never throws: the result always has ok, message and data. ok comes from jsonResultOk
            // only, so ok=true in the reply by itself does not count here.
            mapOf("ok" to jsonResultOk(resp), "message" to (resp["message"]?.toString() ?: ""), "data" to resp["data"])
        } catch (e: Exception) {
            Log.e(TAG, "worldCup1x2Bet error: ${e.message}")
            mapOf("ok" to false, "message" to (e.message ?: ""), "data" to null)
        }
    }

    suspend fun getWorldCup1x2Positions(): List<WorldCup1x2Position> {
        return try {
            val resp = api.getWorldCup1x2Positions("https://exchange.example/prozuul/exAssetV3/worldcup/1x2/positions")
            // Only a success code counts here, and data must be a list, or the result is empty.
            if (!jsonResultOk(resp)) return emptyList()
            val data = resp["data"] as? List<*> ?: return emptyList()
            data.map { item ->
                val m = item as Map<*, *>
                // pnl stays null when missing, while the other numbers default to 0.0.
                WorldCup1x2Position(
                    id = (m["id"] as? Number)?.toLong() ?: 0L,
                    matchId = (m["matchId"] as? Number)?.toLong() ?: 0L,
                    outcomeCode = m["outcomeCode"]?.toString() ?: "",
                    label = m["label"]?.toString() ?: "",
                    stake = (m["stake"] as? Number)?.toDouble() ?: 0.0,
                    avgImpliedPrice = (m["avgImpliedPrice"] as? Number)?.toDouble() ?: 0.0,
                    currentPrice = (m["currentPrice"] as? Number)?.toDouble() ?: 0.0,
                    currentValue = (m["currentValue"] as? Number)?.toDouble() ?: 0.0,
                    unrealizedPnl = (m["unrealizedPnl"] as? Number)?.toDouble() ?: 0.0,
                    status = m["status"]?.toString() ?: "open",
                    pnl = (m["pnl"] as? Number)?.toDouble()
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "getWorldCup1x2Positions error: ${e.message}")
            emptyList()
        }
    }

    suspend fun getWorldCupKoOutcomes(matchId: Long): List<WorldCupOutcome> {
        return try {
            val resp = api.getWorldCupKoOutcomes("https://exchange.example/prozuul/exAssetV3/worldcup/ko/match/$matchId/outcomes")
            // Same rules as the 1x2 positions: a success code and a data list are both required.
            if (!jsonResultOk(resp)) return emptyList()
            val data = resp["data"] as? List<*> ?: return emptyList()
            data.map { item ->
                val m = item as Map<*, *>
                WorldCupOutcome(
                    outcomeCode = m["outcomeCode"]?.toString() ?: "",
                    label = m["label"]?.toString() ?: "",
                    impliedPrice = (m["impliedPrice"] as? Number)?.toDouble() ?: 0.0,
                    odds = (m["odds"] as? Number)?.toDouble() ?: 0.0,
                    stakeSum = (m["stakeSum"] as? Number)?.toDouble() ?: 0.0,
                    status = m["status"]?.toString() ?: "open"
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "getWorldCupKoOutcomes error: ${e.message}")
            emptyList()
        }
    }

    suspend fun worldCupKoBet(matchId: Long, outcomeCode: String, amount: Double): Map<String, Any?> {
        return try {
            val body = mapOf("matchId" to matchId, "outcomeCode" to outcomeCode, "amount" to amount)
            val resp = api.worldCupKoBet("https://exchange.example/prozuul/exAssetV3/worldcup/ko/bet", body)
            // Same always-present ok, message and data shape as worldCup1x2Bet.
            mapOf("ok" to jsonResultOk(resp), "message" to (resp["message"]?.toString() ?: ""), "data" to resp["data"])
        } catch (e: Exception) {
            Log.e(TAG, "worldCupKoBet error: ${e.message}")
            mapOf("ok" to false, "message" to (e.message ?: ""), "data" to null)
        }
    }

    suspend fun getWorldCupKoPositions(): List<WorldCup1x2Position> {
        return try {
            val resp = api.getWorldCupKoPositions("https://exchange.example/prozuul/exAssetV3/worldcup/ko/positions")
            if (!jsonResultOk(resp)) return emptyList()
            val data = resp["data"] as? List<*> ?: return emptyList()
            data.map { item ->
                val m = item as Map<*, *>
                // Same mapping and defaults as the 1x2 positions, reusing the WorldCup1x2Position
                // type.
                WorldCup1x2Position(
                    id = (m["id"] as? Number)?.toLong() ?: 0L,
                    matchId = (m["matchId"] as? Number)?.toLong() ?: 0L,
                    outcomeCode = m["outcomeCode"]?.toString() ?: "",
                    label = m["label"]?.toString() ?: "",
                    stake = (m["stake"] as? Number)?.toDouble() ?: 0.0,
                    avgImpliedPrice = (m["avgImpliedPrice"] as? Number)?.toDouble() ?: 0.0,
                    currentPrice = (m["currentPrice"] as? Number)?.toDouble() ?: 0.0,
                    currentValue = (m["currentValue"] as? Number)?.toDouble() ?: 0.0,
                    unrealizedPnl = (m["unrealizedPnl"] as? Number)?.toDouble() ?: 0.0,
                    status = m["status"]?.toString() ?: "open",
                    pnl = (m["pnl"] as? Number)?.toDouble()
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "getWorldCupKoPositions error: ${e.message}")
            emptyList()
        }
    }

    /**
     * World Cup: sell a position.
     * /prozuul/exAssetV3/worldcup/sell
     * Body: { "positionId": Long, "userId": Long }
     */
    suspend fun worldCupSell(positionId: Long): Map<String, Any?>? {
        return try {
            val resp = api.worldCupSell(
                "https://exchange.example/prozuul/exAssetV3/worldcup/sell",
                mapOf("positionId" to positionId, "userId" to authManager.getUserId())
            )
            @Suppress("UNCHECKED_CAST")
            val map = resp as Map<String, Any?>
            // Only a boolean ok=true is accepted here; a success code alone gives null.
            if (map["ok"] as? Boolean == true) map else null
        } catch (e: Exception) {
            android.util.Log.e("ExchangeRepo", "worldCupSell error: ${e.message}")
            null
        }
    }

    private fun jsonResultOk(resp: Map<String, Any?>): Boolean {
        // The code must be a JSON number; a string code such as "200" gives null and counts as not
        // ok. Codes 0, 200 and 1 pass.
        val c = (resp["code"] as? Number)?.toInt()
        return c == 0 || c == 200 || c == 1
    }

    private fun parseEpochMs(v: Any?): Long {
        // Numbers are taken as epoch milliseconds unchanged; strings are read as local times in
        // GMT+8.
        return when (v) {
            is Number -> v.toLong()
            is String -> {
                if (v.isBlank()) 0L else try {
                    // 'T' becomes a space and the text is cut to 19 characters. A value like
                    // yyyy-MM-ddTHH:mm:ss.SSSZ therefore loses its fraction and zone and is always
                    // read as GMT+8. Blank or unparseable text gives 0.
                    val norm = v.replace('T', ' ').take(19)
                    // SimpleDateFormat is not thread-safe, so a new one is made on each call.
                    val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                    sdf.timeZone = java.util.TimeZone.getTimeZone("GMT+8")
                    sdf.parse(norm)?.time ?: 0L
                } catch (_: Exception) { 0L }
            }
            else -> 0L
        }
    }

    /** /prozuul/exAssetV3/worldcup/champion/board */
    suspend fun getChampionPool(): Map<String, Any?>? {
        return try {
            val resp = api.getWorldCupChampionPool(
                "https://exchange.example/prozuul/exAssetV3/worldcup/champion/board"
            )
            @Suppress("UNCHECKED_CAST")
            val m = resp as Map<String, Any?>
            if (!jsonResultOk(m)) {
                android.util.Log.w("ExchangeRepo", "getChampionPool not ok: ${m["message"]}")
                null
            } else {
                // A success reply whose data is not an object also gives null.
                m["data"] as? Map<String, Any?>
            }
        } catch (e: Exception) {
            android.util.Log.e("ExchangeRepo", "getChampionPool error: ${e.message}")
            null
        }
    }

    suspend fun betChampion(teamId: Long, amount: Double): Map<String, Any?> {
        return try {
            val resp = api.worldCupChampionBet(
                "https://exchange.example/prozuul/exAssetV3/worldcup/champion/bet",
                mapOf("teamId" to teamId, "amount" to amount)
            )
            // Same always-present ok, message and data shape as the other bet calls.
            mapOf(
                "ok" to jsonResultOk(resp),
                "message" to (resp["message"]?.toString() ?: ""),
                "data" to resp["data"]
            )
        } catch (e: Exception) {
            android.util.Log.e("ExchangeRepo", "betChampion error: ${e.message}")
            mapOf<String, Any?>("ok" to false, "message" to (e.message ?: ""), "data" to null)
        }
    }

    /** /prozuul/exAssetV3/worldcup/champion/positions */
    suspend fun getChampionPositions(): List<Map<String, Any?>> {
        return try {
            val resp = api.getWorldCupChampionPositions(
                "https://exchange.example/prozuul/exAssetV3/worldcup/champion/positions"
            )
            @Suppress("UNCHECKED_CAST")
            val m = resp as Map<String, Any?>
            // data must be a list; because of generic erasure the cast checks only the list, not
            // that each element is a map.
            if (!jsonResultOk(m)) emptyList()
            else (m["data"] as? List<Map<String, Any?>>) ?: emptyList()
        } catch (e: Exception) {
            android.util.Log.e("ExchangeRepo", "getChampionPositions error: ${e.message}")
            emptyList()
        }
    }

    /** /prozuul/exAssetV3/worldcup/groups — the group names, e.g. "A". */
    suspend fun getWorldCupGroups(): List<String> {
        return try {
            val resp = api.getWorldCupGroups(
                "https://exchange.example/prozuul/exAssetV3/worldcup/groups"
            )
            @Suppress("UNCHECKED_CAST")
            val m = resp as Map<String, Any?>
            // Group entries are turned into strings with nulls dropped. A numeric entry parsed by
            // Gson would read as, e.g., "1.0".
            if (!jsonResultOk(m)) emptyList()
            else (m["data"] as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()
        } catch (e: Exception) {
            android.util.Log.e("ExchangeRepo", "getWorldCupGroups error: ${e.message}")
            emptyList()
        }
    }

    /** /prozuul/exAssetV3/worldcup/standings?group= — the table rows of one group. */
    suspend fun getWorldCupStandings(group: String): List<Map<String, Any?>> {
        return try {
            // group goes into the query as given.
            val resp = api.getWorldCupStandings(
                "https://exchange.example/prozuul/exAssetV3/worldcup/standings?group=$group"
            )
            @Suppress("UNCHECKED_CAST")
            val m = resp as Map<String, Any?>
            if (!jsonResultOk(m)) emptyList()
            else (m["data"] as? List<Map<String, Any?>>) ?: emptyList()
        } catch (e: Exception) {
            android.util.Log.e("ExchangeRepo", "getWorldCupStandings error: ${e.message}")
            emptyList()
        }
    }

    /** /prozuul/exAssetV3/worldcup/bracket */
    suspend fun getWorldCupBracket(): Map<String, Any?>? {
        return try {
            val resp = api.getWorldCupBracket(
                "https://exchange.example/prozuul/exAssetV3/worldcup/bracket"
            )
            @Suppress("UNCHECKED_CAST")
            val m = resp as Map<String, Any?>
            if (!jsonResultOk(m)) null else m["data"] as? Map<String, Any?>
        } catch (e: Exception) {
            android.util.Log.e("ExchangeRepo", "getWorldCupBracket error: ${e.message}")
            null
        }
    }

    /**
     * /prozuul/exAssetV3/worldcup/season — null when the call fails or carries no season; a season
     * without a current stage stands at "all".
     */
    suspend fun getWorldCupSeason(): WorldCupSeason? {
        return try {
            val resp = api.getWorldCupSeason(
                "https://exchange.example/prozuul/exAssetV3/worldcup/season"
            )
            @Suppress("UNCHECKED_CAST")
            val m = resp as Map<String, Any?>
            val d = if (jsonResultOk(m)) m["data"] as? Map<String, Any?> else null
            // A success with a data object always yields a season, and a missing currentStage
            // reads as "all".
            d?.let { WorldCupSeason(currentStage = it["currentStage"]?.toString() ?: "all") }
        } catch (e: Exception) {
            android.util.Log.e("ExchangeRepo", "getWorldCupSeason error: ${e.message}")
            null
        }
    }

    /**
     * Loads the World Cup positions, read from "data" or else "positions" of the response.
     */
    suspend fun getWorldCupPositions(): List<org.callavia.phoneos.exchange.model.WorldCupPosition> {
        return try {
            val resp = api.getWorldCupPositions(
                "https://exchange.example/prozuul/exAssetV3/worldcup/positions"
            )
            @Suppress("UNCHECKED_CAST")
            val m = resp as Map<String, Any?>
            // Accepted on a success code or ok=true, with items from data or else positions. The
            // list casts are unchecked, so a non-map element fails in the mapping below and the
            // catch returns an empty list.
            if (!(jsonResultOk(m) || m["ok"] == true)) return emptyList()
            val arr = (m["data"] as? List<Map<String, Any?>>)
                ?: (m["positions"] as? List<Map<String, Any?>>)
                ?: emptyList()
            arr.map { p ->
                val teamA = p["teamA"] as? Map<String, Any?> ?: emptyMap()
                val teamB = p["teamB"] as? Map<String, Any?> ?: emptyMap()
                // Missing prices default to 0.5 while amounts default to 0.0, and side defaults to
                // YES. closedAt stays null unless it parses to a positive time.
                org.callavia.phoneos.exchange.model.WorldCupPosition(
                    id = (p["id"] as? Number)?.toLong() ?: 0L,
                    marketId = (p["marketId"] as? Number)?.toLong() ?: 0L,
                    matchId = (p["matchId"] as? Number)?.toLong() ?: 0L,
                    stage = p["stage"]?.toString() ?: "",
                    outcomeCode = p["outcomeCode"]?.toString() ?: "",
                    outcomeLabel = p["outcomeLabel"]?.toString() ?: "",
                    teamA = org.callavia.phoneos.exchange.model.WorldCupTeam(
                        name = teamA["name"]?.toString() ?: "",
                        flag = teamA["flag"]?.toString() ?: ""
                    ),
                    teamB = org.callavia.phoneos.exchange.model.WorldCupTeam(
                        name = teamB["name"]?.toString() ?: "",
                        flag = teamB["flag"]?.toString() ?: ""
                    ),
                    side = p["side"]?.toString() ?: "YES",
                    stake = (p["stake"] as? Number)?.toDouble() ?: 0.0,
                    avgBuyPrice = (p["avgBuyPrice"] as? Number)?.toDouble() ?: 0.5,
                    currentPrice = (p["currentPrice"] as? Number)?.toDouble() ?: 0.5,
                    currentValue = (p["currentValue"] as? Number)?.toDouble() ?: 0.0,
                    unrealizedPnl = (p["unrealizedPnl"] as? Number)?.toDouble() ?: 0.0,
                    status = p["status"]?.toString() ?: "open",
                    result = p["result"]?.toString(),
                    pnl = (p["pnl"] as? Number)?.toDouble() ?: 0.0,
                    createdAt = parseEpochMs(p["createdAt"]),
                    closedAt = p["closedAt"]?.let { parseEpochMs(it) }?.takeIf { it > 0L }
                )
            }
        } catch (e: Exception) {
            android.util.Log.e("ExchangeRepo", "getWorldCupPositions error: ${e.message}")
            emptyList()
        }
    }

    // ========== 人工智能预测 ==========

    suspend fun getPredictionBets(symbol: String): List<PredictionBet> {
        return try {
            // base and quote default to TCO and SHKD as in getPredictionRound, and the userId goes
            // into the query.
            val parts = symbol.split("/")
            val baseCurrency = if (parts.isNotEmpty()) parts[0] else "TCO"
            val quoteCurrency = if (parts.size > 1) parts[1] else "SHKD"
            val userId = authManager.getUserId()
            val resp = api.getPredictionBets("https://exchange.example/prozuul/aiChat/prediction/bets/$baseCurrency/$quoteCurrency?userId=$userId")
            // There is no ok or code check: bets are read from the bets key directly, and a
            // missing key gives an empty list.
            val betsData = resp["bets"] as? List<*> ?: emptyList<Any>()
            betsData.map { item ->
                val b = item as Map<*, *>
                // isUp is true only for a JSON boolean true. Missing ids and statuses become empty
                // strings, and missing times become 0.
                PredictionBet(
                    betId = (b["betId"] ?: "").toString(),
                    roundId = (b["roundId"] ?: "").toString(),
                    symbol = (b["symbol"] ?: symbol).toString(),
                    isUp = b["isUp"] == true,
                    amount = (b["amount"] as? Number)?.toDouble() ?: 0.0,
                    payout = (b["payout"] as? Number)?.toDouble() ?: 0.0,
                    status = (b["status"] ?: "").toString(),
                    roundStatus = (b["roundStatus"] ?: "").toString(),
                    settlePrice = (b["settlePrice"] as? Number)?.toDouble(),
                    startTime = (b["startTime"] as? Number)?.toLong() ?: 0L,
                    endTime = (b["endTime"] as? Number)?.toLong() ?: 0L,
                    createTime = (b["createTime"] as? Number)?.toLong() ?: 0L
                )
            }
        } catch (e: Exception) {
            Log.e("ExchangeRepo", "getPredictionBets error: ${e.message}")
            emptyList()
        }
    }

    // ========== Wallet Backup ==========

    suspend fun uploadWalletBackup(encryptedPayload: String, walletAddress: String): Result<Any> {
        return apiCall {
            // The payload is sent as given, with the current time in milliseconds as the
            // timestamp.
            api.saveWalletBackup(
                mapOf(
                    "userId" to authManager.getUserId(),
                    "walletAddress" to walletAddress,
                    "encryptedData" to encryptedPayload,
                    "timestamp" to System.currentTimeMillis()
                )
            )
        }
    }

    suspend fun downloadWalletBackup(walletAddress: String): Result<String> {
        return try {
            val resp = api.getWalletBackup(
                mapOf(
                    "userId" to authManager.getUserId(),
                    "walletAddress" to walletAddress
                )
            )
            if (resp.isSuccess && resp.data != null) {
                // encryptedData is read as a string. An empty or missing value is a no-backup
                // failure even when the call itself succeeded.
                val payloadStr = resp.data?.get("encryptedData")?.toString()
                if (payloadStr.isNullOrEmpty()) Result.failure(Exception("No backup found"))
                else Result.success(payloadStr)
            } else {
                Result.failure(Exception(resp.message ?: "Backup not found"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ========== ID 一致性校验 ==========

    /**
     * 校验本地 userId 与后端是否一致。
     * 返回 false 表示发现污染并已清除令牌，其余情况返回 true。
     */
    suspend fun checkIdConsistency(): Boolean {
        // Without a session nothing is checked, and the result is true.
        if (!authManager.isAuthenticated()) return true
        return try {
            val resp = api.getUserInfo(authManager.getUserId())
            val serverUserId = resp.data?.userId ?: 0L
            val localUserId = authManager.getUserId()
            // A server userId of 0 skips this check, as in getUserInfo.
            if (serverUserId > 0 && serverUserId != localUserId) {
                // 后端返回了不同的 userId，说明本地污染
                Log.e("ExchangeRepo", "ID MISMATCH: local=$localUserId, server=$serverUserId — possible contamination")
                authManager.clearTokens()
                return false
            }
            // 额外检查：后端 mobile 字段不为空时视为 phone 污染并清除令牌
            val serverMobile = resp.data?.mobile
            // Same phone rule as getUserInfo. Both checks clear the tokens and return false.
            if (!serverMobile.isNullOrEmpty() && !authManager.isBoundAccount()) {
                Log.e("ExchangeRepo", "PHONE CONTAMINATION: wallet user has phone=${resp.data?.mobile}")
                authManager.clearTokens()
                return false
            }
            true
        } catch (e: Exception) {
            Log.w("ExchangeRepo", "ID consistency check failed: ${e.message}")
            // Errors count as a pass, so network trouble never clears the session here.
            true // 出错时视为校验通过
        }
    }

    /**
     * Filled from the verify reply's data object, where missing numbers read as 0 and missing
     * strings as empty.
     */
    data class ExchangeTokenInfo(val exchangeId: Long, val mallUid: Long, val amount: Int, val expiresAt: String, val ref: String)

    /**
     * Each odds value defaults to 50 when the reply lacks it.
     */
    data class BetResult(val betId: String, val upOdds: Int, val downOdds: Int)

    /**
     * Pairs the body text, read before closing, with its closed Response, whose headers stay
     * readable.
     */
    private data class HttpBodyAndResponse(val body: String, val response: Response)

    /**
     * Fetch a page of extract history records.
     * Headers: loginuserinfoid: <userId>, uid: <userId>
     * The response may be a bare JSON array, or an object holding the array
     * in `data.list` or `data`.
     */
    suspend fun getShkdExtractHistory(
        page: Int,
        size: Int,
    ): Result<List<ShkdExtractRecord>> =
        withContext(Dispatchers.IO) {
            /**
             * runCatching together with recoverCatching below makes the Result a success in every
             * case, with an empty list on any error.
             */
            runCatching {
                val userId = authManager.getUserId()
                // Without a positive userId no request is made and the list is empty.
                if (userId <= 0) return@runCatching emptyList()

                val url = "https://mall.example/proai/aitv/progold/extract/records" +
                    "?pageNum=$page&pageSize=$size"

                // Identity travels only in the loginuserinfoid and uid headers; no tokens are
                // sent, unlike the gateway helpers.
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .header("loginuserinfoid", "$userId")
                    .header("uid", "$userId")
                    .build()

                wanwuClient.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    // A non-2xx status or a blank body gives an empty list from inside use, so the
                    // response is still closed.
                    if (!response.isSuccessful || body.isBlank()) {
                        return@use emptyList()
                    }

                    // A body starting with [ is parsed as it is. Otherwise the array is taken from
                    // data.list, else data, else "[]"; for example, {"data":{"list":[...]}} yields
                    // that inner list.
                    val arrayJson = body
                        .trimStart()
                        .takeIf { it.startsWith("[") }
                        ?: JSONObject(body).run {
                            optJSONObject("data")?.optJSONArray("list")
                                ?: optJSONArray("data")
                        }?.toString()
                        ?: "[]"

                    // The Type from ShkdExtractRecordListType tells Gson the element class, and
                    // orEmpty covers the null Gson returns for a "null" body.
                    val type = ShkdExtractRecordListType().type
                    gson.fromJson<List<ShkdExtractRecord>>(
                        arrayJson,
                        type,
                    ).orEmpty()
                }
            }.recoverCatching {
                // Any failure falls back to an empty list.
                emptyList()
            }
        }

    /**
     * The lambda may run twice, so it must build its request inside itself; callers do this by
     * reading AuthManager within it. A success with null data is a failure. Other codes become
     * ApiCodeException with a translated message.
     */
    private suspend fun <T : Any> apiCall(call: suspend () -> ApiResponse<out T?>): Result<T> {
        return try {
            val response = call()
            if (response.isSuccess) {
                Result.success(response.data ?: throw Exception("Empty response data"))
            } else if (response.code == 9998 || response.code == 9999) {
                // Token rejected: drop the stored tokens, log in again and retry the call once.
                // A bound session signs in again as a bound session.
                val wasBound = authManager.isBoundAccount()
                // The bound flag is read before the tokens are cleared and handed to login, so
                // parseLoginResponse accepts a phone on a bound account.
                authManager.clearTokens()
                // login's own Result is ignored. The retry depends only on AuthManager reporting a
                // session afterwards, and it runs once with no further re-login.
                login(allowBoundAccount = wasBound)
                if (authManager.isAuthenticated()) {
                    val retry = call()
                    if (retry.isSuccess) Result.success(retry.data ?: throw Exception("Empty response data"))
                    else Result.failure(ApiCodeException(retry.code, retry.message, ErrorTranslator.translate(retry.code, retry.message)))
                } else {
                    Result.failure(Exception("认证失败，请重新登录"))
                }
            } else {
                Result.failure(ApiCodeException(response.code, response.message, ErrorTranslator.translate(response.code, response.message)))
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of turning into a failed
            // Result.
            throw e
        } catch (e: Throwable) {
            // Catches Throwable, so anything thrown by the lambda, including the empty-data throw
            // above, becomes a failure.
            Result.failure(e)
        }
    }

    suspend fun getSymbolTypes() = apiCall { api.getSymbolTypeList() }

    suspend fun getSymbolConfigs() = apiCall { api.findSymbolConfig() }

    /** Spot buy; only an exact "MARKET" is sent as a market order (type "2"), anything else as limit ("1"). */
    suspend fun placeBuyOrder(symbol: String, price: Double, amount: Double, type: String = "LIMIT") =
        apiCall {
            // Only an exact "MARKET" maps to "2"; everything else, even lower-case "market", maps
            // to "1". The amount travels under the volume key.
            val request = mapOf(
                "userId" to authManager.getUserId(), "symbol" to symbol, "volume" to amount, "price" to price,
                "source" to "1", "type" to if (type == "MARKET") "2" else "1", "_v" to "xh_s_c_1848"
            )
            // Request and response are logged only in debug builds.
            if (BuildConfig.DEBUG) Log.d("TRADE_DEBUG", "▶ BUY REQUEST: $request")
            val response = api.spotBuy(request)
            if (BuildConfig.DEBUG) Log.d("TRADE_DEBUG", "◀ BUY RESPONSE: code=${response.code} msg=${response.message} data=${response.data}")
            response
        }

    suspend fun placeSellOrder(symbol: String, price: Double, amount: Double, type: String = "LIMIT") =
        apiCall {
            // Same key mapping and fixed fields as placeBuyOrder, without the debug logging.
            api.spotSell(mapOf("userId" to authManager.getUserId(), "symbol" to symbol, "volume" to amount, "price" to price, "source" to "1", "type" to if (type == "MARKET") "2" else "1", "_v" to "xh_s_c_1848"))
        }

    // Cancel pending order; the id is sent as a number when it parses as one
    suspend fun cancelSpotOrder(orderId: String, symbol: String = "TCO/SHKD") =
        apiCall { api.spotCancelOrder(mapOf(
            "id" to (orderId.toLongOrNull() ?: orderId),
            "userId" to authManager.getUserId(),
            "symbol" to symbol,
        )) }

    private fun parseOrderList(data: Map<String, Any?>?): List<SpotOrder> {
        // Orders sit under the OrderList key. A missing key or a non-list gives an empty list, and
        // non-object entries are dropped.
        if (data == null) return emptyList()
        val list = data["OrderList"] as? List<*> ?: return emptyList()

        return list.filterIsInstance<Map<*, *>>().map { m ->
            @Suppress("UNCHECKED_CAST")
            val raw = m as Map<String, Any?>
            // volume, dealVolume and fee are renamed to amount, dealAmount and dealFee. status is
            // read through its string form, so 2 and "2" both give 2, and text that is not an
            // integer gives 0.
            SpotOrder(
                orderId = raw["orderId"]?.toString() ?: "",
                symbol = raw["symbol"]?.toString() ?: "",
                side = raw["side"]?.toString() ?: "",
                price = (raw["price"] as? Number)?.toDouble() ?: 0.0,
                amount = (raw["volume"] as? Number)?.toDouble() ?: 0.0,
                dealAmount = (raw["dealVolume"] as? Number)?.toDouble() ?: 0.0,
                dealMoney = (raw["dealMoney"] as? Number)?.toDouble() ?: 0.0,
                avgPrice = (raw["avgPrice"] as? Number)?.toDouble() ?: 0.0,
                status = raw["status"]?.toString()?.toIntOrNull() ?: 0,
                createTime = (raw["createTime"] as? Number)?.toLong() ?: 0L,
                dealFee = (raw["fee"] as? Number)?.toDouble() ?: 0.0,
            )
        }
    }

    // 充值地址列表
    suspend fun getDepositAddress(): Result<List<DepositAddress>> {
        return apiCall { api.getDepositAddress() }
    }

    /**
     * 获取指定链的充值地址（返回字符串）
     * @param chain 链ID
     */
    suspend fun fetchDepositAddress(chain: Int): Result<String> {
        return try {
            // The parameters are turned into an encrypted query string first. If that returns
            // null, the API is never called.
            val params = mapOf("userId" to authManager.getUserId(), "chain" to chain)
            // 参数先经 RSA 加密为查询串
            val aesToken = RsaCryptoUtil.encryptParamsAsQueryString(params)
                ?: throw Exception("RSA加密失败")
            val resp = api.getDepositAddressString(aesToken)
            // Success needs a non-empty address string.
            if (resp.isSuccess && resp.data?.isNotEmpty() == true) {
                Result.success(resp.data!!)
            } else {
                Result.failure(Exception(resp.message ?: "获取地址失败"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // 充值记录
    suspend fun getDepositHistory(page: Int = 1): Result<List<TransactionRecord>> {
        // page is passed through, and the userId comes from AuthManager.
        return apiCall { api.getDepositHistory(authManager.getUserId(), page) }
    }

    // 提现记录
    suspend fun getWithdrawHistory(page: Int = 1): Result<List<TransactionRecord>> {
        return apiCall { api.getWithdrawHistory(authManager.getUserId(), page) }
    }

    /** Withdraws coin to an address; the password is RSA-encrypted before it is sent. */
    suspend fun withdraw(
        coinName: String, amount: Double, address: String,
        password: String, chainType: String? = null,
        coinId: Int = 0, fee: Double = 0.0
    ): Result<Any> {
        // A blank password fails before any network work and before apiCall, so no re-login is
        // attempted.
        if (password.isBlank()) {
            return Result.failure(IllegalArgumentException("资金密码不能为空"))
        }
        return apiCall {
            // Encrypt password with RSA before sending; the request is not sent if encryption fails
            val encryptedPassword = RsaCryptoUtil.encrypt(password)
                ?: throw IllegalStateException("Password encryption failed")
            // The address is sent under both toAddress and address, and chainType only when it is
            // given. No key fetch happens here, so the RSA key must already be held, for example
            // from ensureAuthenticated.
            val request = buildMap<String, Any> {
                put("coinName", coinName)
                put("amount", amount)
                put("toAddress", address)
                put("address", address)
                put("coinId", coinId)
                put("fee", fee)
                put("password", encryptedPassword)
                chainType?.let { put("chainType", it) }
                put("userId", authManager.getUserId())
            }
            // Runs inside apiCall, so after a rejected token the password is encrypted again for
            // the single retry.
            api.withdrawCoin(request)
        }
    }

    /**
     * runCatching turns any network, status or JSON error into a failed Result instead of throwing.
     * execute() blocks, which is why the call runs on Dispatchers.IO.
     */
    suspend fun verifyExchangeToken(token: String): Result<ExchangeTokenInfo> = withContext(Dispatchers.IO) {
        runCatching {
            // The token is URL-encoded into the query, and no session headers are sent.
            val encoded = URLEncoder.encode(token, "UTF-8")
            val url = "https://mall.example/proai/exchange/verify_token?token=$encoded"
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            wanwuClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // Statuses 400, 404 and 410 each get their own user-facing message; any other
                    // non-2xx status gets a generic try-again message.
                    val msg = when (response.code) {
                        400 -> "二维码无效或已被使用"
                        404 -> "此次兑换已经入账过了"
                        410 -> "二维码已过期, 请回到商城重新发起"
                        else -> "校验失败, 请稍后重试"
                    }
                    throw Exception(msg)
                }
                val json = JSONObject(body)
                // A 2xx body without a data object is also a failure, and JSONObject throws on a
                // body that is not an object.
                val data = json.optJSONObject("data") ?: throw Exception("数据解析失败")
                ExchangeTokenInfo(
                    exchangeId = data.optLong("exchange_id"),
                    mallUid = data.optLong("mall_uid"),
                    amount = data.optInt("amount"),
                    expiresAt = data.optString("expires_at"),
                    ref = data.optString("ref")
                )
            }
        }
    }

    suspend fun confirmShkdCredit(exchangeId: Long, probePhoneUserId: Long): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Body fields are snake_case, as {"exchange_id": ..., "probe_phone_user_id": ...}, and
            // the user id comes from the caller rather than AuthManager.
            val json = JSONObject().apply {
                put("exchange_id", exchangeId)
                put("probe_phone_user_id", probePhoneUserId)
            }
            val body = json.toString().toRequestBody(wanwuJson)
            val request = Request.Builder()
                .url("${WANWU_BASE_URL}exchange/confirm_credit")
                .post(body)
                .build()
            // Only the HTTP status is checked; the reply body is ignored.
            wanwuClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw Exception("入账失败, 请稍后重试")
            }
            Result.success(Unit)
        } catch (e: Throwable) {
            // Catches Throwable, so every error surfaces only as a failed Result.
            Result.failure(e)
        }
    }
}
