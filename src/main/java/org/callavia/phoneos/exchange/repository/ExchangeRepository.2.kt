package org.callavia.phoneos.exchange.repository

import android.util.Log
import com.google.gson.Gson
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.callavia.phoneos.exchange.model.ApiResponse
import org.callavia.phoneos.exchange.model.LoginResponse
import org.callavia.phoneos.exchange.model.SendVerifyCodeResponse
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.BindWalletMockApi
import org.callavia.phoneos.exchange.network.ProZuulApi

@Singleton
class ExchangeRepository @Inject constructor(
    private val api: ProZuulApi,
    private val authManager: AuthManager,
    private val gson: Gson
) {

    companion object

    /**
     * 解析登录响应 — 自动处理 accessToken/userId 在不同层级的情况
     * 服务端返回可能是 {data:{accessToken, user:{userId}}} 或 {data:{accesstoken, userId}}
     */
    private fun parseLoginResponse(responseBody: String, response: Response, url: String, allowBoundAccount: Boolean): LoginResponse {
        android.util.Log.d("ExchangeRepo", "Login RAW response: [REDACTED] (length=${responseBody.length})")

        val apiResp = gson.fromJson(responseBody, ApiResponse::class.java)
        // Codes 1, 200 and 0 are all treated as success. Any other code becomes
        // LoginBusinessException.
        if (apiResp.code != 1 && apiResp.code != 200 && apiResp.code != 0) {
            throw LoginBusinessException(apiResp.code, apiResp.message ?: "登录失败 code=${apiResp.code}")
        }
        // data must be a JSON object. A null, array or scalar value is rejected.
        val dataMap = (apiResp.data as? Map<*, *>) ?: throw Exception("Invalid response data")
        val userMap = dataMap["user"] as? Map<*, *>
        android.util.Log.d("ExchangeRepo", "Login data keys=${dataMap.keys}, userMap keys=${userMap?.keys}")

        // Token: 先查data根层级(accessToken/accesstoken), 再查user层级
        var accessToken: String = (dataMap["accessToken"] ?: dataMap["accesstoken"])?.toString()
            ?: userMap?.get("accessToken")?.toString()
            ?: userMap?.get("accesstoken")?.toString()
            ?: ""
        val bodyRefreshToken: String = (dataMap["refreshToken"] ?: dataMap["refreshtoken"])?.toString()
            ?: userMap?.get("refreshToken")?.toString()
            ?: userMap?.get("refreshtoken")?.toString()
            ?: ""

        // UserID: 先查data根层级(userId/id/uid...), 再查user层级
        val userId: Long = parseLoginResponseExtractLong(dataMap, "userId", "id", "uid", "loginuserinfoid", "memberId", "user_id")
            .takeIf { it > 0 }
            ?: parseLoginResponseExtractLong(userMap, "id", "userId", "uid")
        android.util.Log.d("ExchangeRepo", "Login parsed: userId=$userId, token=[REDACTED]")
        // Zero is only logged here. The check further down throws for any id <= 0.
        if (userId == 0L) {
            android.util.Log.e("ExchangeRepo", "WARNING: userId=0! RAW=[REDACTED]")
        }

        // body中没有token时从HTTP header取
        val refreshToken: String
        // Header tokens are read only when the body has no access token. In that case the refresh
        // token also comes from the headers and any refresh token in the body is ignored.
        if (accessToken.isEmpty()) {
            accessToken = response.header("accessToken") ?: response.header("accesstoken") ?: ""
            refreshToken = response.header("refreshToken") ?: response.header("refreshtoken") ?: ""
        } else {
            refreshToken = bodyRefreshToken
        }

        if (accessToken.isEmpty()) throw Exception("服务端返回空token from $url")
        if (userId <= 0) throw Exception("服务端未返回有效用户ID (userId=$userId)")

        // ===== 安全校验: token归属校验 =====
        // 如果服务端返回了walletAddress, 必须匹配本地钱包
        val serverWalletAddr = userMap?.get("walletAddress") as? String
            ?: dataMap["walletAddress"] as? String
        val localWalletAddr = authManager.getWalletAddress()
        // 只在双方都有值时才校验钱包一致性
        if (!serverWalletAddr.isNullOrEmpty() && !localWalletAddr.isNullOrEmpty()) {
            // The comparison ignores case, so "0xAbC1" matches "0xabc1".
            if (!serverWalletAddr.equals(localWalletAddr, ignoreCase = true)) {
                android.util.Log.e("ExchangeRepo", "🚨 SECURITY: server wallet=$serverWalletAddr ≠ local=$localWalletAddr — 拒绝保存token")
                throw Exception("服务端返回了不匹配的钱包地址 (跨用户安全风险), 请联系客服")
            }
        }

        // ===== 安全校验2: 跨账号关联手机号防护 =====
        // 钱包账号(非绑定用户)不该被关联到任何手机号
        val serverPhone = userMap?.get("mobile") as? String ?: userMap?.get("phone") as? String
        // allowBoundAccount or an already bound account exempts the login from the phone check
        // below.
        val isBoundUser: Boolean = allowBoundAccount || authManager.isBoundAccount()
        if (!serverPhone.isNullOrEmpty() && !isBoundUser) {
            android.util.Log.e("ExchangeRepo", "🚨 SECURITY: server returned phone for wallet user (non-bound) — 拒绝保存token")
            throw Exception("服务端返回了不应存在的手机号绑定 (跨用户安全风险), 请联系客服")
        }

        // isBound needs both: the caller or stored state allows a bound account, and the server
        // actually returned a phone. A bound account whose response has no phone is saved as
        // unbound.
        val isBound = isBoundUser && !serverPhone.isNullOrEmpty()

        // Tokens are saved only after both ownership checks pass. Saving earlier would keep tokens
        // that were then rejected.
        authManager.saveTokens(accessToken, refreshToken, userId, isBound)

        // 保存邀请码
        val inviteCode: String? = userMap?.get("inviteCode") as? String
            ?: dataMap["inviteCode"] as? String
        if (!inviteCode.isNullOrEmpty()) {
            authManager.saveInviteCode(inviteCode!!)
        }

        // 解析 isNewUser 字段
        val isNewUser = (dataMap["isNewUser"] as? Boolean) ?: false

        return LoginResponse(userId, accessToken, refreshToken, isNewUser)
    }

    /**
     * 从JSON Map中按顺序提取第一个大于0的Long值
     */
    private fun parseLoginResponseExtractLong(map: Map<*, *>?, vararg keys: String): Long {
        // 0 means "not found", for a null map or when no key holds a positive value.
        val m = map ?: return 0
        for (key in keys) {
            // Gson reads untyped JSON numbers as Double, so 123.0 becomes 123 here. The string "0"
            // is skipped, so {"userId":"0","id":42} returns 42.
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
        // Null or blank tokens are not sent at all.
        authManager.getAccessToken()?.takeIf { !it.isBlank() }?.let { header("accessToken", it) }
        authManager.getRefreshToken()?.takeIf { !it.isBlank() }?.let { header("refreshToken", it) }
        // The same id is sent under two header names. Both are left out when no positive id is
        // stored.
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
        val client = OkHttpClient()
        // One body is built once and reused for every URL attempt.
        val body = jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType())
        for (url in urls) {
            try {
                val request = Request.Builder().url(url).post(body).applyGatewayAuthHeaders().build()
                client.newCall(request).execute().use { resp ->
                    val text = resp.body?.string()
                    // URL order is priority. The first 2xx response with a body wins. Non-2xx
                    // responses and exceptions move on to the next URL.
                    if (resp.isSuccessful && text != null) return@withContext text
                    Log.w("ExchangeRepo", "POST $url failed: HTTP ${resp.code}")
                }
            } catch (e: Exception) {
                Log.w("ExchangeRepo", "POST $url failed: ${e.message}")
            }
        }
        null
    }

    /**
     * 同 postJsonWithFallback, 但同时返回响应(用于读取header)
     */
    private suspend fun postJsonWithHeaders(urls: List<String>, jsonBody: String): HttpBodyAndResponse? = withContext(Dispatchers.IO) {
        val client = OkHttpClient()
        val body = jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType())
        for (url in urls) {
            try {
                val request = Request.Builder().url(url).post(body).applyGatewayAuthHeaders().build()
                client.newCall(request).execute().use { resp ->
                    val text = resp.body?.string()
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
        val client = OkHttpClient()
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

    suspend fun sendVerifyCode(
        account: String,
        accountType: String,
        countryCode: String? = "86"
    ): Result<SendVerifyCodeResponse> {
        // Throwable is caught, so every error, including the no-network case, comes back as
        // Result.failure.
        return try {
            // Any accountType other than "mobile" is sent as mail.
            val urls = if (accountType == "mobile") {
                val mob = URLEncoder.encode(account, "UTF-8")
                // A null countryCode becomes "86". Encoding turns "+" into "%2B".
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
            // All parameters go in the query string, so the body is just an empty JSON object.
            val bodyText = postJsonWithFallback(urls, "{}")
            if (bodyText != null) {
                val api = gson.fromJson(bodyText, ApiResponse::class.java)
                val ok = api.code == 1 || api.code == 0 || api.code == 200
                // Every success code is normalised to 1. Other codes pass through unchanged.
                Result.success(SendVerifyCodeResponse(if (ok) 1 else api.code, api.message))
            } else {
                // DEBUG only fallback
                if (!BindWalletMockApi.MOCK) {
                    throw IllegalStateException("发送验证码失败，请检查网络后重试")
                }
                Log.w("ExchangeRepo", "real sendVerifyCode all URLs failed → fallback mock (DEBUG only)")
                Result.success(BindWalletMockApi.sendVerifyCode(account, accountType, countryCode))
            }
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
