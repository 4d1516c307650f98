/*
 * Keeps one fund password on the device. KeyStoreManager encrypts it under a fixed alias, and the
 * ciphertext goes into EncryptedSharedPreferences under one key. Every method catches Throwable
 * and logs it, so callers never see an exception: hasStored falls back to false, store fails
 * silently, and clear attempts both removals.
 */
package org.callavia.phoneos.exchange.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.core.security.KeyStoreManager

/**
 * 资金密码安全存储（设备本地）。
 *
 * 密码经 KeyStoreManager 加密后，密文存入 EncryptedSharedPreferences。
 *
 * 约束：未存储密文时 [retrieve] 返回 null；解密失败时清空存储并返回 null，
 * 调用方应转到密码录入 UI。
 */
@Singleton
class FundPasswordVault @Inject constructor(
    @ApplicationContext private val context: Context,
    private val keyStore: KeyStoreManager,
) {
    fun hasStored(): Boolean = try {
        prefs.contains(KEY_CIPHER)
    } catch (t: Throwable) {
        Log.e(TAG, "hasStored failed", t)
        false
    }

    fun store(plainPwd: String) {
        try {
            val cipher = keyStore.encrypt(ALIAS, plainPwd)
            prefs.edit().putString(KEY_CIPHER, cipher).apply()
            Log.i(TAG, "stored")
        } catch (t: Throwable) {
            Log.e(TAG, "store failed", t)
        }
    }

    fun retrieve(): String? = try {
        // With no stored ciphertext this returns null without clearing; only a failure in reading
        // or decrypting wipes the vault.
        val cipher = prefs.getString(KEY_CIPHER, null) ?: return null
        keyStore.decrypt(ALIAS, cipher)
    } catch (t: Throwable) {
        Log.e(TAG, "retrieve failed, clearing vault", t)
        clear()
        null
    }

    fun clear() {
        try {
            prefs.edit().remove(KEY_CIPHER).apply()
        } catch (t: Throwable) {
            Log.e(TAG, "clear sp failed", t)
        }
        // Each step has its own try, so a failed pref removal still lets the key deletion run.
        try {
            keyStore.deleteKey(ALIAS)
        } catch (t: Throwable) {
            Log.e(TAG, "clear key failed", t)
        }
    }

    /**
     * A getter rather than a cached field: every access rebuilds the master key and reopens the
     * prefs, so an opening failure is caught inside each method's try.
     */
    private val prefs: SharedPreferences get() = obtain()

    private fun obtain(): SharedPreferences {
        val master = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    companion object {
        private const val TAG = "FundPasswordVault"
        /**
         * The same alias is used for encrypt, decrypt and deleteKey, so clear also removes the key
         * that stored ciphertext depends on.
         */
        private const val ALIAS = "fund_pwd_v1"
        private const val PREFS_NAME = "callavia_security_enc"
        private const val KEY_CIPHER = "fund_pwd_ciphertext"
    }
}
