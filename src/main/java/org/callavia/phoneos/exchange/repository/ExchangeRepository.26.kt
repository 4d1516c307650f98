/*
 * Posts JSON to a partner exchange service to verify an exchange token and to confirm a credit.
 * Both calls run blocking OkHttp requests on the IO dispatcher and report outcomes as a Result
 * instead of throwing. A private apiCall helper unwraps ApiResponse envelopes: it treats codes
 * 9998 and 9999 as rejected tokens, clears the tokens, calls login, and retries once.
 */
package org.callavia.phoneos.exchange.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.callavia.phoneos.exchange.model.ApiResponse
import org.callavia.phoneos.exchange.network.ApiCodeException
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.ErrorTranslator

@Singleton
class ExchangeRepository @Inject constructor(
    private val authManager: AuthManager,
    private val wanwuClient: OkHttpClient,
) {
    companion object {
        private const val WANWU_BASE_URL = "https://shop-partner.example/proai/"
    }

    private val wanwuJson = "application/json; charset=utf-8".toMediaType()

    /**
     * Re-runs call at most once, so a second 9998 or 9999 on the retry becomes an ApiCodeException
     * rather than another login. A successful envelope with null data fails with "Empty response
     * data".
     */
    private suspend fun <T> apiCall(call: suspend () -> ApiResponse<T>): Result<T> {
        return try {
            val response = call()
            if (response.isSuccess) {
                Result.success(response.data ?: throw Exception("Empty response data"))
            } else if (response.code == 9998 || response.code == 9999) {
                // Token rejected: drop the stored tokens, log in again and retry the call once
                authManager.clearTokens()
                login()
                // The retry only happens if login left authManager authenticated; otherwise the
                // result is a fixed failure message.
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
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    // ---- Exchange ----

    suspend fun verifyExchangeToken(token: String): Result<ExchangeTokenInfo> = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply { put("exchange_token", token) }
            val body = json.toString().toRequestBody(wanwuJson)
            val request = Request.Builder()
                .url("${WANWU_BASE_URL}exchange/verify")
                .post(body)
                .build()
            wanwuClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // A missing body turns into an empty string, which JSONObject rejects with a
                    // JSONException; the catch below turns that into a failure.
                    val bodyJson = JSONObject(response.body?.string() ?: "")
                    // A missing "valid" field counts as invalid. The errno text, or the fallback
                    // message when errno is absent, becomes the failure message.
                    if (!bodyJson.optBoolean("valid", false)) {
                        throw Exception(bodyJson.optString("errno", "Token验证失败"))
                    }
                    // Absent fields fall back to "" or 0, so a valid response without exchange_id
                    // yields exchangeId 0.
                    val info = ExchangeTokenInfo(
                        gwUuid = bodyJson.optString("gw_uuid", ""),
                        exchangeId = bodyJson.optLong("exchange_id", 0),
                        probePhoneUserId = bodyJson.optLong("probe_phone_user_id", 0),
                        shkdAmount = bodyJson.optInt("shkd_amount", 0),
                        expiresAt = bodyJson.optString("expires_at", ""),
                    )
                    Result.success(info)
                } else {
                    throw Exception("Token验证失败")
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun confirmShkdCredit(exchangeId: Long, probePhoneUserId: Long): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                put("exchange_id", exchangeId)
                put("probe_phone_user_id", probePhoneUserId)
            }
            val body = json.toString().toRequestBody(wanwuJson)
            val request = Request.Builder()
                .url("${WANWU_BASE_URL}exchange/confirm_credit")
                .post(body)
                .build()
            // Only the HTTP status is checked; the response body is closed by use without being
            // read.
            wanwuClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw Exception("入账失败, 请稍后重试")
            }
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
