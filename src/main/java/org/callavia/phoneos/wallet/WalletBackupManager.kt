package org.callavia.phoneos.wallet

import android.content.Context
import android.util.Base64
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import javax.inject.Singleton
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Encrypted wallet backup/restore using PIN-derived AES-256-GCM.
 *
 * Backup format (JSON, Base64-encoded):
 * {
 *   "v": 1,
 *   "salt": "<base64>",
 *   "iv": "<base64>",
 *   "ct": "<base64 ciphertext>",
 *   "addr": "<address>",
 *   "ts": 1234567890
 * }
 */
@Singleton
class WalletBackupManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val walletManager: WalletManager
) {
    /**
     * createEncryptedBackup, restoreFromBackup and verifyBackup must share these values. Changing
     * any of them stops existing backups from deriving the same key or matching the IV and tag
     * sizes.
     */
    companion object {
        private const val BACKUP_VERSION = 1
        private const val PBKDF2_ITERATIONS = 100_000
        private const val KEY_LENGTH_BITS = 256
        private const val GCM_TAG_LENGTH = 128
        private const val GCM_IV_LENGTH = 12
        private const val SALT_LENGTH = 32
    }

    /**
     * Create an encrypted backup of the wallet.
     * Returns a Base64-encoded JSON string containing the encrypted mnemonic,
     * or null if the account has no mnemonic or address.
     */
    suspend fun createEncryptedBackup(pin: String, accountIndex: Int = 0): String? = withContext(Dispatchers.IO) {
        // A short PIN throws IllegalArgumentException instead of returning null, so callers must
        // validate PINs or catch the exception.
        require(pin.length >= 6) { "PIN must be at least 6 characters" }
        val mnemonic = walletManager.getMnemonic(accountIndex) ?: return@withContext null
        val address = walletManager.getWalletAddress(accountIndex) ?: return@withContext null

        // Generate salt and IV
        val salt = ByteArray(SALT_LENGTH).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(GCM_IV_LENGTH).also { SecureRandom().nextBytes(it) }

        // Derive AES key from PIN + salt using PBKDF2
        val keySpec = PBEKeySpec(pin.toCharArray(), salt, PBKDF2_ITERATIONS, KEY_LENGTH_BITS)
        // 100,000 rounds of HMAC-SHA256 stretch the PIN and salt into 256 bits, a 32-byte key,
        // which is what makes this AES-256.
        val secretKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec)
        val key = SecretKeySpec(secretKey.encoded, "AES")
        keySpec.clearPassword()

        // Encrypt with AES-256-GCM
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
        cipher.init(Cipher.ENCRYPT_MODE, key, spec)
        // Bind version + address as AAD to prevent tampering
        val aad = "$BACKUP_VERSION|$address".toByteArray()
        // The AAD is "1|<address>" and is not stored. Restore rebuilds it from the "v" and "addr"
        // fields, so editing either field makes decryption fail the tag check.
        cipher.updateAAD(aad)
        val plaintextBytes = mnemonic.toByteArray(Charsets.UTF_8)
        val ciphertext = try {
            // GCM appends the 128-bit tag, so a 100-byte mnemonic yields 116 bytes of ciphertext.
            cipher.doFinal(plaintextBytes)
        } finally {
            // Zeroize plaintext mnemonic bytes
            plaintextBytes.fill(0)
        }

        val payload = JSONObject().apply {
            put("v", BACKUP_VERSION)
            put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
            put("ct", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            put("addr", address)
            // Neither restore nor verify reads "ts".
            put("ts", System.currentTimeMillis())
        }

        // The JSON is Base64-encoded again, so the backup is one ASCII string with no line breaks.
        Base64.encodeToString(payload.toString().toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Restore wallet from an encrypted backup.
     * Returns the wallet address if successful.
     */
    suspend fun restoreFromBackup(encryptedPayload: String, pin: String): String? = withContext(Dispatchers.IO) {
        // Bad Base64, a missing field, an unsupported version, a wrong PIN or a failed tag check
        // are all caught and reported as null.
        try {
            val payloadJson = String(Base64.decode(encryptedPayload, Base64.NO_WRAP))
            val payload = JSONObject(payloadJson)

            val version = payload.getInt("v")
            require(version == BACKUP_VERSION) { "Unsupported backup version: $version" }

            val salt = Base64.decode(payload.getString("salt"), Base64.NO_WRAP)
            val iv = Base64.decode(payload.getString("iv"), Base64.NO_WRAP)
            val ciphertext = Base64.decode(payload.getString("ct"), Base64.NO_WRAP)
            val expectedAddr = payload.getString("addr")

            // Derive the same key
            val keySpec = PBEKeySpec(pin.toCharArray(), salt, PBKDF2_ITERATIONS, KEY_LENGTH_BITS)
            val secretKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec)
            val key = SecretKeySpec(secretKey.encoded, "AES")
            keySpec.clearPassword()

            // Decrypt
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            cipher.init(Cipher.DECRYPT_MODE, key, spec)
            // These bytes must match the creation AAD exactly, with the version, then "|", then
            // the stored address.
            cipher.updateAAD("$version|$expectedAddr".toByteArray())
            val plainBytes = cipher.doFinal(ciphertext)
            val mnemonic = String(plainBytes, Charsets.UTF_8)
            // Zeroize decrypted mnemonic bytes from memory
            plainBytes.fill(0)

            // Import the wallet from the recovered mnemonic, into slot 0 unless another wallet is
            // stored there: then into the next free slot, so that wallet is kept.
            val holder = walletManager.getWalletAddress(0)
            val slot = if (holder == null || holder.equals(expectedAddr, ignoreCase = true)) 0 else walletManager.nextAvailableIndex()
            require(slot >= 0) { "No free wallet slot" }
            val address = walletManager.importFromMnemonic(mnemonic, slot)

            // Verify address matches
            if (!address.equals(expectedAddr, ignoreCase = true)) {
                Log.e("WalletBackup", "Address mismatch: restored=$address, expected=$expectedAddr")
            }

            address
        } catch (e: Exception) {
            Log.e("WalletBackup", "Restore failed: ${e.message}")
            null
        }
    }

    /**
     * Verify a backup can be decrypted with the given PIN (without actually restoring).
     */
    suspend fun verifyBackup(encryptedPayload: String, pin: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val payloadJson = String(Base64.decode(encryptedPayload, Base64.NO_WRAP))
            val payload = JSONObject(payloadJson)

            val salt = Base64.decode(payload.getString("salt"), Base64.NO_WRAP)
            val iv = Base64.decode(payload.getString("iv"), Base64.NO_WRAP)
            val ciphertext = Base64.decode(payload.getString("ct"), Base64.NO_WRAP)
            val expectedAddr = payload.getString("addr")
            // "v" is read but not checked here. It only feeds the AAD, so any value other than the
            // one bound at creation fails doFinal.
            val version = payload.getInt("v")

            val keySpec = PBEKeySpec(pin.toCharArray(), salt, PBKDF2_ITERATIONS, KEY_LENGTH_BITS)
            val secretKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec)
            val key = SecretKeySpec(secretKey.encoded, "AES")
            keySpec.clearPassword()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            cipher.init(Cipher.DECRYPT_MODE, key, spec)
            cipher.updateAAD("$version|$expectedAddr".toByteArray())
            // Wallet state never changes here. Any exception, including a failed tag check, yields
            // false.
            cipher.doFinal(ciphertext) // Will throw if PIN is wrong

            true
        } catch (e: Exception) {
            false
        }
    }
}
