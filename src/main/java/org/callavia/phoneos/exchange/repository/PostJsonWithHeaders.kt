/*
 * Sends one JSON POST with fixed client headers plus the repository's gateway auth headers, and
 * falls back through the given endpoints in order. Each attempt builds a fresh request, passes the
 * builder through applyGatewayAuthHeaders before build, and runs it synchronously on
 * repository.authClient.
 */
package org.callavia.phoneos.exchange.repository

import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 带网关鉴权头的 JSON POST 请求。依次尝试 [urls], 返回第一个成功且有响应体的结果;
 * 全部失败时返回 null。
 */
internal suspend fun postJsonWithHeaders(
    repository: ExchangeRepository,
    jsonBody: String,
    urls: List<String>
): ExchangeRepository.HttpBodyAndResponse? {
    val mediaType = "application/json".toMediaType()
    // The body is built once and reused for every URL. A byte-backed body from a string can be
    // written again on each attempt.
    val body = jsonBody.toRequestBody(mediaType)
    for (url in urls) {
        try {
            val request = repository.applyGatewayAuthHeaders(
                Request.Builder()
                    .url(url)
                    .post(body)
                    .header("Content-Type", "application/json")
                    .header("clienttype", "android")
                    .header("clientversion", "3.5.0")
                    .header("Accept", "application/json")
            ).build()
            val response = repository.authClient.newCall(request).execute()
            // The body text is read here, so the response returned later has an already consumed
            // body. Callers should use the returned string instead.
            val bodyStr = response.body?.string()
            // A 2xx response with an empty body still counts as success. For example, a 503 from
            // the first URL is logged and the loop moves on to the second.
            if (response.isSuccessful && bodyStr != null) {
                return ExchangeRepository.HttpBodyAndResponse(bodyStr, response)
            }
            Log.w("ExchangeRepo", "POST(hdr) $url status=${response.code}, try next URL")
        } catch (e: Exception) {
            // Errors such as a bad URL or an I/O failure are logged and swallowed, so one failing
            // endpoint never stops the remaining attempts.
            Log.w("ExchangeRepo", "POST(hdr) $url failed: ${e.message}")
        }
    }
    // This is also reached at once when urls is empty.
    return null
}
