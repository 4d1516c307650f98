/*
 * Reads the stored wallet address from one of two encrypted preference files. It tries the wallet
 * manager's store under address_0 first and falls back to the repository store under
 * wallet_address. Every failure ends as an empty string, so callers must treat empty as meaning no
 * address.
 */
package org.callavia.phoneos.wallet

import android.content.Context
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Thin helper to read the current wallet address from secure storage.
 */
object Web3AuthHelper {

    private const val TAG = "Web3AuthHelper"
    private const val WALLET_MANAGER_PREFS = "wallet_manager_secure_prefs"
    private const val WALLET_REPO_PREFS = "callavia_secure_prefs"

    /** Return the current wallet address (or empty if none / unreadable). */
    fun readWalletAddress(context: Context): String {
        return try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            // Primary: WalletManager prefs with key "address_0"
            try {
                // A failure opening or reading this store is swallowed silently, so control moves
                // on to the fallback store instead of returning.
                val sp = EncryptedSharedPreferences.create(
                    context,
                    WALLET_MANAGER_PREFS,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
                val addr = sp.getString("address_0", "") ?: ""
                if (addr.isNotEmpty()) return addr
            } catch (e: Exception) {}

            // Fallback: repository prefs with key "wallet_address"
            val sp2 = EncryptedSharedPreferences.create(
                context,
                WALLET_REPO_PREFS,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
            sp2.getString("wallet_address", "") ?: ""
        } catch (e: Exception) {
            // Reached when the master key or the fallback store fails; the error is logged and an
            // empty string is returned instead of thrown.
            Log.e(TAG, "readWalletAddress failed", e)
            ""
        }
    }
}
