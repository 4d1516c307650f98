/*
 * OkHttp interceptor that adds the stored quant token and fresh replay-protection headers to each
 * request before passing it down the chain.
 */
package org.callavia.phoneos.exchange.quant.network

import java.util.UUID

import javax.inject.Inject

import okhttp3.Interceptor
import okhttp3.Response

class QuantStoreTokenInterceptor @Inject constructor(
    private val tokenStore: QuantTokenStore
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val builder = original.newBuilder()

        // 只在请求未自带且持有 Token 时才注入
        val token = tokenStore.getToken()
        if (original.header("X-API-TOKEN") == null && !token.isNullOrEmpty()) {
            builder.header("X-API-TOKEN", token)
        }

        // 附加防重放参数
        builder.header("X-Timestamp", System.currentTimeMillis().toString())
        // Unlike the token, these use header(), which replaces any value the caller set, so each
        // pass through here gets a new timestamp and nonce.
        builder.header("X-Nonce", UUID.randomUUID().toString())

        return chain.proceed(builder.build())
    }
}
