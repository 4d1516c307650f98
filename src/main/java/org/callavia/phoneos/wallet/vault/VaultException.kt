package org.callavia.phoneos.wallet.vault

/**
 * Typed errors raised by the vault client layer, so callers can branch
 * on them — particularly [StepUpRequired], which tells the caller to
 * re-authenticate before retrying.
 */
sealed class VaultException(message: String, cause: Throwable? = null) :
    Exception(message, cause) {

    /** No JWT in memory; caller must run passkey auth first. */
    class NotAuthenticated : VaultException("vault JWT missing — caller must run passkey auth first")

    /** 403 — step-up token missing or expired; caller must re-authenticate. */
    class StepUpRequired : VaultException(
        "X-StepUp-Token missing or expired — caller must re-run passkey auth"
    )

    /** Backend reports that no backup exists for this wallet. */
    class NoBackup : VaultException("backend reports no backup for this wallet")

    /** 429 — backend rate-limit tripped. */
    class RateLimited(val code: Int = 429) : VaultException(
        "rate-limited by backend (HTTP $code)"
    )

    /** Generic non-2xx that isn't one of the above. */
    class HttpError(val code: Int, val detail: String?) : VaultException(
        "vault HTTP $code: ${detail.orEmpty().take(200)}"
    )

    /** Public-key endpoint returned a non-2xx or an empty body. */
    class PublicKeyUnavailable(val code: Int, val detail: String?) : VaultException(
        "public-key endpoint failed: $code"
    )

    /**
     * The public key the backend handed back carries a keyId outside the
     * pinned whitelist. The wallet refuses to encrypt under an unpinned
     * key rather than silently trusting whatever the server serves.
     */
    class PublicKeyRejected(
        val receivedKeyId: String,
        val allowed: Set<String>,
    ) : VaultException(
        "public-key keyId $receivedKeyId not in pinned whitelist $allowed"
    )

    /**
     * Local AES-256-GCM self-test failed to reproduce its fixed vector;
     * the JCA provider on this device is treated as broken.
     */
    class CryptoSelfTestFailed : VaultException(
        "AES-256-GCM self-test vector mismatch — JCA provider broken on this device"
    )
}
