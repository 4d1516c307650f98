package org.callavia.phoneos.wallet.vault

import javax.inject.Inject
import javax.inject.Singleton

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Stamps every outbound request with:
 *   - `Accept: application/json`
 *   - `User-Agent: ProbePhone-Android-Vault`
 *   - `Authorization: Bearer <jwt>` when a non-blank JWT is stored.
 *
 * The JWT is read from `VaultTokenStore` on every call.
 */
@Singleton
class VaultAuthInterceptor @Inject constructor(
    private val tokenStore: VaultTokenStore,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any same-named value the caller set, so these two always override.
        val request = chain.request().newBuilder()
            .header("Accept", "application/json")
            .header("User-Agent", "ProbePhone-Android-Vault")
            .apply {
                // With no stored token, any Authorization header the caller set passes through
                // unchanged.
                tokenStore.getVaultJwt()?.takeIf { it.isNotBlank() }?.let {
                    header("Authorization", "Bearer $it")
                }
            }
            .build()
        return chain.proceed(request)
    }
}
