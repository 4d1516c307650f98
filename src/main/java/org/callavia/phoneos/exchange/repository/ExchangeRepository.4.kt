package org.callavia.phoneos.exchange.repository

import android.util.Log
import com.google.gson.Gson
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.callavia.phoneos.exchange.model.ApiResponse
import org.callavia.phoneos.exchange.model.BindWalletResponse
import org.callavia.phoneos.exchange.model.CheckWalletBindingResponse
import org.callavia.phoneos.exchange.model.SendVerifyCodeResponse
import org.callavia.phoneos.exchange.network.AuthManager

// This file is an excerpt: part 4 of a long class. It holds the wallet-binding
// helpers: adopting a bound session, parsing a bind-by-signature reply, checking
// whether a wallet is bound, and sending an unbind verification code.
// Members used here but declared in other parts:
//   private suspend fun getJsonWithFallback(urls: List<String>): String?
//   suspend fun unbindProbePhoneFromAccount(account: String, accountType: String, verifyCode: String, countryCode: String): Result<UnbindWalletResponse>
@Singleton
class ExchangeRepository @Inject constructor(
    internal val authManager: AuthManager,
    private val gson: Gson
) {
    private fun encodeForBind(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * 切换为绑定账号的会话：用新的 accessToken / refreshToken / userId 写入 AuthManager。
     *
     * @return true 表示已写入有效的绑定账号 token（accessToken + userId>0）
     */
    fun adoptBoundSession(resp: BindWalletResponse): Boolean {
        val at = resp.accessToken
        val uid = resp.userId ?: 0L
        // Both a non-empty access token and a positive user id are required. A missing refresh
        // token is still accepted and is stored as an empty string.
        if (at.isNullOrEmpty() || uid <= 0L) {
            return false
        }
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
        val result = gson.fromJson(rawJson, ApiResponse::class.java)
        // Any code other than 1 returns only the code and message, so the token and user fields
        // stay null and adoptBoundSession returns false.
        if (result.code != 1) {
            return BindWalletResponse(code = result.code, message = result.message)
        }
        @Suppress("UNCHECKED_CAST")
        val dataMap = result.data as? Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        val userMap = dataMap?.get("user") as? Map<String, Any?>
        // A response header takes priority over the body field. When neither has a token the
        // result is an empty string, which adoptBoundSession rejects.
        val accessToken = httpResponse.header("accessToken")
            ?: httpResponse.header("accesstoken")
            ?: dataMap?.get("accessToken")?.toString()
            ?: ""
        val refreshToken = httpResponse.header("refreshToken")
            ?: httpResponse.header("refreshtoken")
            ?: dataMap?.get("refreshToken")?.toString()
            ?: ""
        // Gson reads untyped JSON numbers as Double, so the id is taken as a Number and then
        // converted to Long.
        val userId = (userMap?.get("id") as? Number)?.toLong()
        val mobileRaw = userMap?.get("mobile") as? String
        val emailRaw = userMap?.get("email") as? String

        // 根据账号类型构建脱敏账号显示
        // 手机号: 138****1234 (前3位+后4位)
        // 邮箱:   ab***@example.com (前2位+***+@域名)
        val mobileDisplay = when {
            // Needing at least 7 characters stops the first 3 and last 4 from overlapping. For
            // example, "13812345678" becomes "138****5678".
            accountType == "mobile" && !mobileRaw.isNullOrBlank() && mobileRaw.length >= 7 ->
                "${mobileRaw.take(3)}****${mobileRaw.takeLast(4)}"
            else -> null
        }
        val emailDisplay = when {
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
            // A missing address throws here, and the catch below turns that into a failed Result.
            val addr = walletAddress ?: authManager.getWalletAddress() ?: error("钱包地址未就绪")
            val encoded = addr
            val urls = listOf(
                "https://gateway.example/prozuul/userProbe/userLogin/user/checkWalletBinding?walletAddress=$encoded",
                "https://auth.gateway.example/prozuul/userProbe/userLogin/user/checkWalletBinding?walletAddress=$encoded"
            )
            val body = getJsonWithFallback(urls)
            if (body != null) {
                val result = gson.fromJson(body, ApiResponse::class.java)
                @Suppress("UNCHECKED_CAST")
                val dataMap = result.data as? Map<String, Any?>
                // If "bound" is absent or not a boolean, it is read as false.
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
                // When every URL fails, the call still succeeds with bound=false. Only the message
                // sets this apart from a real "not bound" reply.
                Result.success(CheckWalletBindingResponse(code = 1, message = "fallback default", bound = false))
            }
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    private suspend fun postFormWithFallback(urls: List<String>, formBody: String): String? =
        withContext(Dispatchers.IO) {
            for (url in urls) {
                try {
                    val request = newRequest(url)
                        .post(formBody.toRequestBody("application/x-www-form-urlencoded".toMediaType()))
                        .build()
                    // The first 2xx reply wins. A non-2xx status or an exception moves on to the
                    // next URL.
                    httpClient.newCall(request).execute().use { r ->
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
        val formBody = buildString {
            append("account=").append(encodeForUnbind(account))
            append("&accountType=").append(encodeForUnbind(accountType))
            if (accountType == "mobile") {
                // The country code is sent only for mobile accounts. Null falls back to "86".
                append("&countryCode=").append(encodeForUnbind(countryCode ?: "86"))
            }
        }
        val urls = listOf(
            "https://gateway.example/prozuul/userProbe/userLogin/user/sendUnbindVerifyCode",
            "https://auth.gateway.example/prozuul/userProbe/userLogin/user/sendUnbindVerifyCode"
        )
        val response = postFormWithFallback(urls, formBody)
        if (response != null) {
            val result = gson.fromJson(response, ApiResponse::class.java)
            val code2 = result.code
            // Codes 1, 0 and 200 all count as success and are normalised to 1. Any other code is
            // passed through unchanged.
            val ok = code2 == 1 || code2 == 0 || code2 == 200
            SendVerifyCodeResponse(code = if (ok) 1 else code2, message = result.message)
        } else {
            Log.w("ExchangeRepo", "sendUnbindVerifyCode all URLs failed (network)")
            // A network failure still returns a successful Result, marked by code -1.
            SendVerifyCodeResponse(code = -1, message = null)
        }
    }

    private fun encodeForUnbind(value: String): String = URLEncoder.encode(value, "UTF-8")

    companion object
}
