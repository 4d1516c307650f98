/*
 * Follows the same fallback flow as the form variant, but with a JSON body and an extra
 * clientversion header. The first successful body wins; otherwise null is returned after all URLs
 * are tried.
 */
package org.callavia.phoneos.exchange.repository

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun ExchangeRepository.postJsonWithFallback(jsonBody: String, urls: List<String>): String? = withContext(Dispatchers.IO) {
    // Created once and shared by every attempt in the loop.
    val body = jsonBody.toRequestBody("application/json".toMediaType())
    for (url in urls) {
        try {
            val request = applyGatewayAuthHeaders(Request.Builder().url(url).post(body)
                .header("Content-Type", "application/json").header("clienttype", "android").header("clientversion", "3.5.0").header("Accept", "application/json"))
                .build()
            val response = authClient.newCall(request).execute()
            val respBody = response.body?.string()
            if (response.isSuccessful && respBody != null) {
                // Needs both a 2xx status and a readable body; a success with no body counts as a
                // failure and falls through to the next URL.
                return@withContext respBody
            }
            Log.w("ExchangeRepo", "POST $url status=${response.code}, try next URL")
        } catch (e: Exception) {
            Log.w("ExchangeRepo", "POST $url failed: ${e.message}")
        }
    }
    null
}
