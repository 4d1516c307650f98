package org.callavia.phoneos.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Base URL of the cloud backup host (a setting, so runs and tests can point it elsewhere). */
internal var cloudBackupBaseUrl = "https://backend.example/prozuul/"

/**
 * Restore wallet from cloud backup.
 *
 * Flow:
 * 1. Fetch encrypted mnemonic from server (keyed by user ID)
 * 2. Decrypt with PIN
 * 3. Import wallet from recovered mnemonic
 *
 * @param userId User ID (numeric)
 * @param accessToken Login token
 * @param pin PIN used when backup was created
 * @param accountIndex Account index
 * @return Result of [importFromMnemonic], or null on failure (no backup, failed decryption, network error)
 */
suspend fun WalletManager.restoreFromCloudBackup(userId: Long, accessToken: String, pin: String, accountIndex: Int): String? = withContext(Dispatchers.IO) {
    // Any failure here (network, JSON parsing, decryption or import) is logged and turned into
    // null.
    try {
        var url = java.net.URL("${cloudBackupBaseUrl}userProbe/walletBackup/get?userId=$userId")
        var conn = url.openConnection() as java.net.HttpURLConnection
        conn.setRequestProperty("accessToken", accessToken)
        conn.setRequestProperty("uid", userId.toString())
        // Connect and read each time out after 10 seconds.
        conn.connectTimeout = 10000
        conn.readTimeout = 10000

        // For an HTTP error status this read throws, so the request ends in the catch.
        var response = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
        var json = org.json.JSONObject(response)
        var data = json.optJSONObject("data") ?: return@withContext null
        var encrypted = data.optString("encryptedMnemonic") ?: return@withContext null

        // A null decryption result returns null before any import is attempted.
        var mnemonic = decryptMnemonicFromBackup(encrypted, pin) ?: return@withContext null
        importFromMnemonic(mnemonic, accountIndex)
    } catch (e: Exception) {
        android.util.Log.e("WalletManager", "Cloud restore failed: ${e.message}")
        null
    }
}
