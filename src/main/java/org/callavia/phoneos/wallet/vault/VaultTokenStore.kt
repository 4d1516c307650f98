package org.callavia.phoneos.wallet.vault

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Holds the tokens the wallet side handles during the Vault password flow:
 *
 *  - **vaultJwt** — Vault session token. Persisted in EncryptedSharedPreferences so it
 *    survives process death.
 *  - **stepUpToken** — `AtomicReference<String?>`. Consumed exactly once by
 *    [consumeStepUpToken]. Never persisted; cleared on every read so a stale token
 *    can't be replayed.
 */
@Singleton
class VaultTokenStore @Inject constructor(
    @ApplicationContext private val context: Context
) {
    // Opened lazily on first use
    private val prefs: SharedPreferences by lazy {
        // Kotlin's default lazy is synchronized, and if openEncryptedPrefs throws, the next access to prefs
        // runs it again.
        openEncryptedPrefs(context, PREFS_NAME, "VaultTokenStore")
    }

    /**
     * getAndSet in consumeStepUpToken is atomic, so if two callers race for one staged token, only
     * one of them receives it.
     */
    private val stepUpRef = AtomicReference<String?>(null)

    /** Vault session JWT. Persisted; survives process death. */
    fun getVaultJwt(): String? = prefs.getString(KEY_VAULT_JWT, null)

    fun setVaultJwt(value: String?) {
        prefs.edit().apply {
            // A null or blank value removes the token, and removes the saved-at time with it
            // so the two keys stay paired.
            if (value.isNullOrBlank()) {
                remove(KEY_VAULT_JWT)
                remove(KEY_VAULT_JWT_SAVED_AT)
            } else {
                putString(KEY_VAULT_JWT, value)
                putLong(KEY_VAULT_JWT_SAVED_AT, System.currentTimeMillis())
            }
        }.apply()
    }

    /**
     * Step-Up Token. In-memory only. Reading via this method **consumes** the token —
     * afterwards the store is empty.
     *
     * Returns null if no token has been set since the last read.
     */
    fun consumeStepUpToken(): String? = stepUpRef.getAndSet(null)

    /** True if a Step-Up Token is currently staged. */
    fun hasStepUpToken(): Boolean = stepUpRef.get() != null

    fun setStepUpToken(token: String?) {
        // Null or blank clears any staged token, so afterwards hasStepUpToken returns false.
        stepUpRef.set(token?.takeIf { it.isNotBlank() })
    }

    /** Clear all tokens. */
    fun clearAll() {
        stepUpRef.set(null)
        // This removes both JWT keys. apply() writes to disk asynchronously, but later reads
        // through prefs already see the cleared state.
        prefs.edit().clear().apply()
    }

    private companion object {
        const val PREFS_NAME = "vault_token_prefs"
        const val KEY_VAULT_JWT = "vault_jwt"
        const val KEY_VAULT_JWT_SAVED_AT = "vault_jwt_saved_at"
    }
}

/**
 * Open EncryptedSharedPreferences with crash-recovery: if opening fails (e.g. key
 * mismatch or corrupted XML), clear the prefs, move the old file aside and build
 * them again. [onRebuild] runs when that happens. Shared by the wallet's own encrypted store.
 */
internal fun openEncryptedPrefs(
    context: Context,
    name: String,
    tag: String,
    onRebuild: () -> Unit = {}
): SharedPreferences {
    return try {
        buildEncryptedPrefs(context, name)
    } catch (e: Exception) {
        Log.w(tag, "EncryptedSP corrupted, rebuilding", e)
        onRebuild()
        try {
            // Clearing by the same name before the rename means entries left from the old key
            // can't make the second build fail.
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().apply()
            // This is the file that SharedPreferences keeps under the app's shared_prefs
            // directory. The timestamp in the new name keeps repeated rebuilds from
            // overwriting each other.
            val orig = File(context.filesDir.parent, "shared_prefs/$name.xml")
            if (orig.exists()) {
                val corrupt = File(
                    context.filesDir.parent,
                    "shared_prefs/$name.corrupt.${System.currentTimeMillis()}.xml"
                )
                orig.renameTo(corrupt)
            }
        } catch (_: Exception) {}
        buildEncryptedPrefs(context, name)
    }
}

private fun buildEncryptedPrefs(context: Context, name: String): SharedPreferences {
    val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
    return EncryptedSharedPreferences.create(
        context,
        name,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
}
