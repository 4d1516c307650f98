package org.callavia.phoneos.wallet.vault

import java.security.PublicKey
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 5-minute in-memory cache of the backend's public key. Re-fetch on
 * expiry; never persist.
 *
 * When [allowedKeyIds] is populated and the backend hands back a
 * keyId not in the set, [get] throws [VaultException.PublicKeyRejected]
 * and the key is NOT cached. An empty [allowedKeyIds] accepts any keyId.
 */
@Singleton
class VaultPublicKeyCache @Inject constructor(
    private val client: VaultClient,
) {

    private companion object {
        /** Cache TTL for the backend public key. */
        val TTL_MILLIS = TimeUnit.MINUTES.toMillis(5)
    }

    /**
     * Allowlist of accepted backend public-key IDs, assigned by callers
     * after injection. Read by [get] on every fetch; empty means no
     * restriction.
     */
    var allowedKeyIds: Set<String> = emptySet()

    private data class Entry(
        val publicKey: PublicKey,
        val keyId: String,
        val fetchedAt: Long,
    )

    @Volatile
    private var entry: Entry? = null

    @Synchronized
    fun invalidate() {
        entry = null
    }

    /**
     * Return the current public key, fetching one from the backend
     * if the cached copy is missing or older than [TTL_MILLIS].
     *
     * Throws [VaultException.PublicKeyUnavailable] on any non-2xx from
     * the public-key endpoint or an empty body.
     *
     * Throws [VaultException.PublicKeyRejected] when the backend returned
     * a `keyId` not in a non-empty [allowedKeyIds].
     */
    suspend fun get(): PublicKey {
        // Read once so the age check and the returned key come from the same Entry even if
        // invalidate clears it meanwhile.
        val cached = entry
        // For a key fetched at t=0, a call at 299999 ms returns the cached key and one at 300000
        // ms fetches again.
        if (cached != null && (System.currentTimeMillis() - cached.fetchedAt) < TTL_MILLIS) {
            return cached.publicKey
        }

        // The fetch runs outside the lock, so concurrent callers on a cold or expired cache may
        // each fetch, and the last to finish sets entry.
        val resp = client.getPublicKey()
        if (!resp.isSuccessful) {
            throw VaultException.PublicKeyUnavailable(
                code = resp.code(),
                detail = resp.errorBody()?.string(),
            )
        }
        // A 2xx without a body, such as 204, is treated like a failed fetch.
        val body = resp.body()
            ?: throw VaultException.PublicKeyUnavailable(resp.code(), "empty body")

        // Refuse to parse or cache a key whose keyId isn't pinned.
        if (allowedKeyIds.isNotEmpty() && body.keyId !in allowedKeyIds) {
            throw VaultException.PublicKeyRejected(
                receivedKeyId = body.keyId,
                allowed = allowedKeyIds,
            )
        }

        // Runs only after the keyId check passes; a parse failure propagates and leaves the
        // previous entry unchanged.
        val key = VaultWireCrypto.parseServerPublicKey(body.publicKeyPem)
        val fresh = Entry(
            publicKey = key,
            keyId = body.keyId,
            fetchedAt = System.currentTimeMillis(),
        )
        synchronized(this) { entry = fresh }
        return key
    }

    /** Key ID of the currently cached public key, or null if cold. */
    fun currentKeyId(): String? = entry?.keyId
}
