/*
 * A single atomic slot holds the token: setToken writes it, getToken and hasToken read it, and
 * clear empties it.
 */
package org.callavia.phoneos.exchange.quant.network

import java.util.concurrent.atomic.AtomicReference

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Quant Token 内存持有器
 *
 * 以内存（进程级）方式持有 Token，供 `QuantStoreTokenInterceptor` 注入请求头。
 *
 * - 并发安全：AtomicReference。
 */
@Singleton
class QuantTokenStore @Inject constructor() {

    private val ref = AtomicReference<String?>(null)

    fun setToken(token: String?) {
        // Null and empty strings both become null, so getToken never returns an empty string and
        // hasToken matches a non-null getToken.
        ref.set(token.takeIf { !it.isNullOrEmpty() })
    }

    fun getToken(): String? = ref.get()

    val hasToken: Boolean get() = !ref.get().isNullOrEmpty()

    fun clear() {
        ref.set(null)
    }
}
