package org.callavia.phoneos.exchange.network

import android.util.Log

import java.util.Locale

import javax.inject.Inject
import javax.inject.Singleton

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import okio.Buffer

import org.callavia.phoneos.BuildConfig

/**
 * AuthInterceptor - OkHttp interceptor that:
 * 1. Adds required headers to all ProGold requests
 * 2. Extracts auth tokens from response headers
 *
 * Headers added to every request:
 * - Content-Type: application/json
 * - clienttype: android
 * - clientversion: 3.5.0
 * - Language: <language>_<country> of the default locale (zh_CN if empty)
 * - source: walletDAO
 * - User-Agent: ProGold
 * - Accept: application/json
 * - accessToken: (after login)
 * - refreshToken: (after login)
 * - uid: (after login)
 * - loginuserinfoid: (after login)
 * - clientImei: (device identifier)
 */
@Singleton
class AuthInterceptor @Inject constructor(
    private val authManager: AuthManager
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        // Add required headers
        val builder = request.newBuilder()
            .header("Content-Type", "application/json")
            .header("clienttype", "android")
            .header("clientversion", "3.5.0")
            .header("Language", Locale.getDefault().let { "${it.language}_${it.country}" }
                .ifEmpty { "zh_CN" })
            .header("source", "walletDAO")
            .header("User-Agent", "ProGold")
            .header("Accept", "application/json")

        // Add auth headers if available
        authManager.getAccessToken()?.let { builder.header("accessToken", it) }
        authManager.getRefreshToken()?.let { builder.header("refreshToken", it) }
        // A non-positive userId omits both uid headers.
        if (authManager.getUserId() > 0) {
            builder.header("uid", authManager.getUserId().toString())
            builder.header("loginuserinfoid", authManager.getUserId().toString())
        }
        // Sent on every request, including before login.
        builder.header("clientImei", authManager.getDeviceIdForHeader())

        // Headers are set before encryption, so the requests rebuilt with newBuilder keep them.
        request = builder.build()

        // ── POST 加密（需要 RSA 公钥）:
        //    1. needsBodyEncryption 的路由: body → RSA 密文
        //    2. needsQueryEncryption 的路由: body → query param "aesToken"（URL 已带 aesToken 时跳过）
        if (request.method == "POST" && RsaCryptoUtil.hasPublicKey()) {
            val path = request.url.toString()
            // A non-empty aesToken already in the URL means the body was already moved into the
            // query. Null or empty counts as absent. This only suppresses query encryption.
            val bodyEncAlreadyInUrl = request.url.queryParameter("aesToken")
                ?.isNotEmpty() == true
            val needsBodyEnc = RsaCryptoUtil.needsBodyEncryption(path)
            val needsQueryEnc = RsaCryptoUtil.needsQueryEncryption(path)
                    && !bodyEncAlreadyInUrl

            if (BuildConfig.DEBUG && (needsBodyEnc || needsQueryEnc)) Log.d("TRADE_DEBUG",
                "▶ INTERCEPT url=$path needsBody=$needsBodyEnc needsQuery=$needsQueryEnc"
            )

            // Body encryption wins when a route matches both. If encryption returns null, the
            // plain request is sent unchanged.
            when {
                // 走 body 加密 → RequestBody = RSA 密文
                needsBodyEnc -> request =
                    encryptRequestBody(request) ?: request

                // 走 query param 加密 → aesToken=<密文>，body 设空字符串
                needsQueryEnc -> request =
                    encryptAsQueryParam(request) ?: request
            }
        }
        val response = chain.proceed(request)

        // Extract tokens from response headers
        // OKHttp Headers are already case-insensitive, so "AccessToken" == "accesstoken"
        val newAccessToken = extractToken(response, "accesstoken", "AccessToken", "Access-Token")
        val newRefreshToken = extractToken(response, "refreshtoken", "RefreshToken", "Refresh-Token")

        // Tokens are saved only when both arrive in the same response, so a lone access token is
        // ignored. userId and the bound flag carry over from the current state.
        if (newAccessToken != null && newRefreshToken != null) {
            authManager.saveTokens(
                accessToken = newAccessToken,
                refreshToken = newRefreshToken,
                userId = authManager.getUserId(),
                boundAccount = authManager.isBoundAccount()
            )
        }

        return response
    }

    /**
     * Encrypt request body using RSA public key.
     * Returns a new request with a JSON string body ("RSA密文") or null if there is no body or encryption fails.
     */
    private fun encryptRequestBody(request: Request): Request? {
        val body = request.body ?: return null

        // Read body to string
        val buffer = Buffer()
        // The whole body is buffered in memory and read as UTF-8 before encryption.
        body.writeTo(buffer)
        val originalJson = buffer.readUtf8()

        // Encrypt
        val encrypted = RsaCryptoUtil.encryptBody(originalJson) ?: return null

        // New request with encrypted string as JSON string body
        val encryptedBody = "\"${encrypted}\""
        if (BuildConfig.DEBUG) Log.d("TRADE_DEBUG", "▶ ENCRYPTED body length=${encrypted.length} first50=${encrypted.take(50)}")
        // The ciphertext is wrapped in double quotes so the body is a JSON string literal, and the
        // original content type is kept.
        return request.newBuilder()
            .url(request.url)
            .post(encryptedBody.toRequestBody(body.contentType()))
            .build()
    }

    /**
     * 把 body 加密为 query param "aesToken"，body 置为空字符串。
     * 无 body 或加密失败时返回 null。
     */
    private fun encryptAsQueryParam(request: Request): Request? {
        val body = request.body ?: return null
        val buffer = Buffer()
        body.writeTo(buffer)
        val originalJson = buffer.readUtf8()
        // Returning null here leaves the request unencrypted.
        val aesToken = RsaCryptoUtil.encryptAsQueryParam(originalJson) ?: return null

        // 密文走 query，body 放空字符串
        val newUrl = request.url.newBuilder()
            .addEncodedQueryParameter("aesToken", aesToken)
            .build()
        // The body is set to an empty string rather than dropped, so the request stays a POST with
        // the original content type.
        return request.newBuilder()
            .url(newUrl)
            .post("".toRequestBody(body.contentType()))
            .build()
    }

    /**
     * Try to extract a token from response headers, checking multiple possible header name variants.
     * OKHttp Headers are already case-insensitive, but we try common variations explicitly.
     */
    private fun extractToken(response: Response, vararg headerNames: String): String? {
        // The first non-empty value wins, in argument order. Empty header values are skipped, not
        // returned.
        for (name in headerNames) {
            response.header(name)?.let { value ->
                if (value.isNotEmpty()) return value
            }
        }
        return null
    }
}
