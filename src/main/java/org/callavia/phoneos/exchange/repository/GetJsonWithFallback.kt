/*
 * Fetches JSON over GET from candidate URLs, tried in order on the IO dispatcher. It returns the
 * first successful body, or null when every URL fails or the list is empty.
 */
package org.callavia.phoneos.exchange.repository

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun ExchangeRepository.getJsonWithFallback(urls: List<String>): String? = withContext(Dispatchers.IO) {
    for (url in urls) {
        try {
            val request = applyGatewayAuthHeaders(Request.Builder().url(url).get().header("Accept", "application/json")).build()
            val response = authClient.newCall(request).execute()
            val body = response.body?.string()
            if (response.isSuccessful && body != null) {
                return@withContext body
            }
            // Reached on a non-2xx status or a missing body, so the loop moves on to the next URL.
            Log.w("ExchangeRepo", "GET $url status=${response.code}, try next URL")
        } catch (e: Exception) {
            Log.w("ExchangeRepo", "GET $url failed: ${e.message}")
        }
    }
    null
}
