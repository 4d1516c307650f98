/*
 * Retries GET, HEAD and OPTIONS requests on I/O errors and 5xx responses with exponential backoff,
 * blocking the calling thread; other methods are sent once.
 */
package org.callavia.phoneos.exchange.network

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class RetryInterceptor(private val maxRetries: Int = 3) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val method = request.method
        if (method !in listOf("GET", "HEAD", "OPTIONS")) {
            return chain.proceed(request)
        }
        var lastException: IOException? = null
        for (attempt in 0..maxRetries) {
            try {
                val response = chain.proceed(request)
                if (response.code in 500..599 && attempt < maxRetries) {
                    response.close()
                    // With maxRetries 3 the waits are 500, 1000 and 2000 ms, and the fourth
                    // attempt returns its 5xx response instead of retrying.
                    Thread.sleep((1 shl attempt) * 500L)
                    continue
                }
                return response
            } catch (e: IOException) {
                lastException = e
                if (attempt < maxRetries) Thread.sleep((1 shl attempt) * 500L)
            }
        }
        // lastException is null only when maxRetries is negative, since the loop then never runs.
        throw lastException ?: IOException("Retry exhausted")
    }
}
