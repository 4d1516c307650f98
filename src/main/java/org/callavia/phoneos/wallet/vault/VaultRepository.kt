package org.callavia.phoneos.wallet.vault

import retrofit2.Response

/**
 * Map a non-2xx [Response] to the most specific [VaultException].
 *
 * - 401 → [VaultException.NotAuthenticated]
 * - 403 → [VaultException.StepUpRequired]
 * - 429 → [VaultException.RateLimited]
 * - anything else → [VaultException.HttpError] with the body
 */
internal fun <T> Response<T>.toVaultException(): VaultException = when (code()) {
    401 -> VaultException.NotAuthenticated()
    403 -> VaultException.StepUpRequired()
    429 -> VaultException.RateLimited(code())
    else -> VaultException.HttpError(code(), errorBody()?.string())
}

/**
 * Reads and consumes the error body, so it can run once per response; a missing or unreadable body
 * counts as no match.
 */
private fun <T> Response<T>.errorContains(needle: String): Boolean {
    return try {
        errorBody()?.string()?.contains(needle, ignoreCase = true) == true
    } catch (_: Exception) {
        false
    }
}
