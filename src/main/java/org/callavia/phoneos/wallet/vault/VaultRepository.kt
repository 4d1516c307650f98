package org.callavia.phoneos.wallet.vault

import android.util.Log
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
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
 * High-level vault facade — wires [VaultClient] + [VaultTokenStore]
 * + [VaultPublicKeyCache] + [VaultWireCrypto] together.
 *
 * Stateless apart from injected singletons. Each server operation
 * checks for a vault JWT before calling the server.
 */
@Singleton
class VaultRepository @Inject constructor(
    private val client: VaultClient,
    private val publicKeyCache: VaultPublicKeyCache,
    private val tokenStore: VaultTokenStore,
) {

    /**
     * Run the AES-GCM known-answer test. Throws
     * [VaultException.CryptoSelfTestFailed] if the algorithm
     * implementation is broken.
     */
    fun runSelfTestOrThrow() {
        if (!VaultWireCrypto.selfTestAesGcmVector()) {
            throw VaultException.CryptoSelfTestFailed()
        }
    }

    /**
     * Seal [secret] with [VaultWireCrypto] under the vault public key
     * and upload it.
     *
     * Throws [VaultException.NotAuthenticated] if no vault JWT is stored.
     */
    suspend fun backup(
        secret: ByteArray,
        walletAddress: String,
        secretType: SecretType,
    ): BackupResponse = withContext(Dispatchers.IO) {
        // Checked first, so nothing is fetched or sealed without a vault JWT.
        requireJwt()
        val pub = publicKeyCache.get()
        val payload = VaultWireCrypto.seal(secret, walletAddress, pub)
        val request = BackupRequest(
            secretType = secretType.wire,
            encryptedSessionKey = payload.encryptedSessionKey,
            ciphertext = payload.ciphertext,
            iv = payload.iv,
            authTag = payload.authTag,
        )
        val resp = client.backup(request)
        if (resp.isSuccessful) {
            resp.body() ?: throw VaultException.HttpError(resp.code(), "empty body")
        } else {
            // A 400 may mean the cached public key is stale — drop it
            // so the next backup re-fetches.
            if (resp.code() == 400) publicKeyCache.invalidate()
            throw resp.toVaultException()
        }
    }

    /**
     * Cheap existence probe — does this wallet have a backup row for
     * [secretType] (or any secret when null)?
     */
    suspend fun exists(secretType: SecretType? = null): Boolean = withContext(Dispatchers.IO) {
        requireJwt()
        val resp = client.exists(secretType?.wire)
        if (!resp.isSuccessful) throw resp.toVaultException()
        // A successful response with no body counts as no backup.
        resp.body()?.exists ?: false
    }

    /**
     * Restore [secretType]. Requires a vault JWT and a one-shot step-up
     * token, which this call consumes.
     *
     * Throws [VaultException.StepUpRequired] when no step-up grant is
     * available or the server rejects it, and [VaultException.NoBackup]
     * when nothing is stored.
     */
    suspend fun restore(secretType: SecretType): ByteArray = withContext(Dispatchers.IO) {
        requireJwt()
        // The step-up token is taken before the request is sent, so a call that then fails still
        // uses it up, and any retry needs a fresh step-up grant.
        val stepUp = tokenStore.consumeStepUpToken()
            ?: throw VaultException.StepUpRequired()
        val resp = client.restore(stepUp, RestoreRequest(secretType.wire))
        when {
            // 403 is checked before the generic failure branch so a rejected step-up token
            // surfaces as StepUpRequired rather than as a plain HTTP error.
            resp.code() == 403 -> throw VaultException.StepUpRequired()
            // Only a 400 carrying this message means NoBackup; any other 400 becomes the generic
            // error with the same body text.
            resp.code() == 400 -> {
                val err = try { resp.errorBody()?.string() } catch (_: Exception) { null }
                if (err?.contains("No backup found", ignoreCase = true) == true) {
                    throw VaultException.NoBackup()
                }
                throw VaultException.HttpError(resp.code(), err)
            }
            !resp.isSuccessful -> throw resp.toVaultException()
            else -> {
                val body = resp.body() ?: throw VaultException.HttpError(resp.code(), "empty body")
                // The returned bytes are the UTF-8 encoding of the server's string field.
                body.secret.toByteArray(Charsets.UTF_8)
            }
        }
    }

    /** Delete [secretType]'s backup row. Requires step-up token. */
    suspend fun delete(secretType: SecretType): Boolean = withContext(Dispatchers.IO) {
        requireJwt()
        val stepUp = tokenStore.consumeStepUpToken()
            ?: throw VaultException.StepUpRequired()
        val resp = client.delete(stepUp, secretType.wire)
        if (resp.code() == 403) throw VaultException.StepUpRequired()
        if (!resp.isSuccessful) throw resp.toVaultException()
        resp.body()?.deleted ?: false
    }

    /**
     * Silent best-effort vault backup that needs no passkey ceremony: mints a
     * vault JWT by signing a wallet challenge with [signer] and then runs
     * [backup]. Exceptions are logged, never thrown to the caller.
     */
    suspend fun silentBackup(
        secret: ByteArray,
        walletAddress: String,
        secretType: SecretType,
        signer: suspend (challenge: String) -> String,
    ) {
        try {
            // Locale.US keeps lowercasing independent of the device locale, so the signed address
            // matches what is sent.
            val addr = walletAddress.lowercase(Locale.US)
            // Unix time in whole seconds, not milliseconds.
            val ts = System.currentTimeMillis() / 1000
            // The server gets addr and ts in the sign-in request, so the signed string has to be
            // built from those exact values.
            val challenge = "probe-phone-vault-auth|$addr|$ts"
            val sig = signer(challenge)
            val signIn = client.walletSignIn(WalletSignInRequest(addr, ts, sig))
            if (!signIn.isSuccessful) {
                Log.w(TAG, "silent backup wallet-signin failed: HTTP ${signIn.code()}")
                return
            }
            val token = signIn.body()?.token
            if (token.isNullOrBlank()) {
                Log.w(TAG, "silent backup wallet-signin returned empty token")
                return
            }
            // Stored before calling backup because backup's requireJwt reads the JWT from the
            // token store.
            tokenStore.setVaultJwt(token)
            backup(secret = secret, walletAddress = walletAddress, secretType = secretType)
            Log.i(TAG, "silent backup ok ($secretType)")
        } catch (e: Exception) {
            // Never block the caller — failures are only logged.
            Log.w(TAG, "silent backup failed (${e.javaClass.simpleName}): ${e.message}")
        }
    }

    /**
     * Store the vault JWT and step-up token from a passkey
     * authentication response.
     */
    fun acceptAuthCompleteResponse(resp: PasskeyAuthCompleteResponse) {
        tokenStore.setVaultJwt(resp.token)
        tokenStore.setStepUpToken(resp.stepUpToken)
    }

    /**
     * Store the vault JWT from a passkey registration response, if it
     * is present and not blank.
     */
    fun acceptRegisterCompleteResponse(resp: PasskeyRegisterCompleteResponse) {
        // A null or blank token leaves any stored JWT unchanged.
        resp.token?.takeIf { it.isNotBlank() }?.let(tokenStore::setVaultJwt)
    }

    /**
     * Drop all vault state: stored tokens and the cached public key.
     */
    fun logout() {
        tokenStore.clearAll()
        publicKeyCache.invalidate()
    }

    private fun requireJwt() {
        // A blank JWT is treated the same as a missing one.
        if (tokenStore.getVaultJwt().isNullOrBlank()) {
            throw VaultException.NotAuthenticated()
        }
    }

    companion object {
        private const val TAG = "VaultRepository"
    }
}
