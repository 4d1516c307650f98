package org.callavia.phoneos.exchange.network

import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends requests aimed at the exchange hosts to the line [HostSwitchManager] holds; path and query
 * stay as they are. Other hosts pass unchanged.
 */
@Singleton
class HostSwitchInterceptor @Inject constructor(
    private val hostSwitchManager: HostSwitchManager
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.url.host !in HostSwitchManager.EXCHANGE_HOSTS) return chain.proceed(request)
        val origin = hostSwitchManager.activeOrigin.toHttpUrl()
        val url = request.url.newBuilder()
            .scheme(origin.scheme)
            .host(origin.host)
            .port(origin.port)
            .build()
        return chain.proceed(request.newBuilder().url(url).build())
    }
}
