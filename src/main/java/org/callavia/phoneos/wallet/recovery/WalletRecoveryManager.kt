package org.callavia.phoneos.wallet.recovery

import android.content.Context
import android.util.Base64
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.callavia.phoneos.wallet.SecureKeyStore
import org.callavia.phoneos.wallet.WalletManager

/**
 * WalletRecoveryManager — XOR-based 2-factor shard split.
 *
 * Master key is split into:
 *   Shard A+B = Master key XOR shard C (stored locally in two encrypted forms)
 *   Shard C   = random 256-bit (returned to the caller, alone is useless)
 *
 * Recovery paths:
 *   Device:    localShardA+B + shardC -> reconstruct
 *   Voiceprint: voiceEncryptedA+B + shardC -> decrypt then reconstruct
 *
 * Storage layout:
 *   Device:  shard A+B encrypted by the secure key store
 *   Voice:   shard A+B encrypted with voiceprint key
 */
@Singleton
class WalletRecoveryManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val walletManager: WalletManager,
    private val secureKeyStore: SecureKeyStore
) {
    companion object {
        private const val TAG = "WalletRecovery"
        private const val PREFS_NAME = "wallet_recovery_prefs"
        private const val KEY_SHARD_AB_DEVICE = "shard_ab_device"
        private const val KEY_SHARD_AB_VOICE = "shard_ab_voice"
        private const val KEY_RECOVERY_ENROLLED = "recovery_enrolled"
    }

    /**
     * Split master private key into 2 shards using XOR.
     * @param privateKeyHex The master private key
     * @param voiceprintKey 32-byte key derived from enrolled voiceprint
     * @return RecoveryShards with shardC
     */
    suspend fun generateShards(privateKeyHex: String, voiceprintKey: ByteArray): RecoveryShards = withContext(Dispatchers.IO) {
        // A key with a "0x" prefix is 66 characters, so it is rejected here even though hexToBytes
        // would strip the prefix.
        require(privateKeyHex.length == 64) { "Private key must be 32 bytes hex" }
        require(voiceprintKey.size == 32) { "Voiceprint key must be 32 bytes" }

        val masterKey = hexToBytes(privateKeyHex)

        // Shard C = random
        val shardC = ByteArray(32)
        SecureRandom().nextBytes(shardC)

        // Shard A+B = Master XOR Shard C
        val shardAB = ByteArray(32)
        for (i in 0 until 32) {
            // XOR split: master 0x5a with shardC 0x3c gives shardAB 0x66, and 0x66 XOR 0x3c
            // restores 0x5a. A fresh random shardC each call means either shard alone says nothing
            // about the master key.
            shardAB[i] = (masterKey[i].toInt() xor shardC[i].toInt()).toByte()
        }

        // Encrypt shard A+B with the secure key store
        val shardABDeviceEncrypted = secureKeyStore.encryptPrivateKey(
            "recovery_shard_ab",
            bytesToHex(shardAB)
        )

        // Encrypt shard A+B with voiceprint key (AES-GCM)
        val shardABVoiceEncrypted = encryptWithKey(shardAB, voiceprintKey)

        // Store locally
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The three keys go in one edit, so they are written together. apply() writes to disk
        // asynchronously.
        prefs.edit()
            .putString(KEY_SHARD_AB_DEVICE, shardABDeviceEncrypted)
            .putString(KEY_SHARD_AB_VOICE, shardABVoiceEncrypted)
            .putBoolean(KEY_RECOVERY_ENROLLED, true)
            .apply()

        Log.i(TAG, "Recovery shards generated and stored locally")

        RecoveryShards(
            shardC = bytesToHex(shardC),
            isEnrolled = true
        )
    }

    /**
     * Recover master key using device shard + shard C.
     */
    suspend fun recoverWithDevice(shardCHex: String): String? = withContext(Dispatchers.IO) {
        try {
            // Load encrypted shard A+B from prefs and decrypt it with the secure key store
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Returns null when generateShards has never stored a device shard.
            val shardABEncrypted = prefs.getString(KEY_SHARD_AB_DEVICE, null) ?: return@withContext null
            val shardABHex = secureKeyStore.decryptPrivateKey("recovery_shard_ab", shardABEncrypted)
            val shardAB = hexToBytes(shardABHex)
            // An odd-length hex string loses its last character in hexToBytes.
            val shardC = hexToBytes(shardCHex)

            // Reconstruct: Master = Shard A+B XOR Shard C
            val masterKey = ByteArray(32)
            // Both arrays must hold at least 32 bytes. A shorter shardC throws here, and the catch
            // turns that into null. Bytes past 32 are ignored.
            for (i in 0 until 32) {
                masterKey[i] = (shardAB[i].toInt() xor shardC[i].toInt()).toByte()
            }

            bytesToHex(masterKey)
        } catch (e: Exception) {
            Log.e(TAG, "Device recovery failed: ${e.message}")
            null
        }
    }

    /**
     * Recover master key using voiceprint key + shard C.
     * Decrypts shard A+B with the voiceprint key, then reconstructs.
     */
    suspend fun recoverWithVoiceprint(
        voiceprintKey: ByteArray,
        shardCHex: String,
        encryptedShardAB: String
    ): String? = withContext(Dispatchers.IO) {
        try {
            // A wrong voiceprint key fails the GCM tag check, so decryptWithKey returns null
            // instead of wrong bytes.
            val shardAB = decryptWithKey(encryptedShardAB, voiceprintKey)
                ?: return@withContext null
            val shardC = hexToBytes(shardCHex)

            val masterKey = ByteArray(32)
            for (i in 0 until 32) {
                masterKey[i] = (shardAB[i].toInt() xor shardC[i].toInt()).toByte()
            }

            bytesToHex(masterKey)
        } catch (e: Exception) {
            Log.e(TAG, "Voiceprint recovery failed: ${e.message}")
            null
        }
    }

    /**
     * Check if recovery is enrolled on this device.
     */
    fun isRecoveryEnrolled(): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_RECOVERY_ENROLLED, false)
    }

    /**
     * Get voice-encrypted shard A+B.
     */
    fun getVoiceEncryptedShardAB(): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_SHARD_AB_VOICE, null)
    }

    /**
     * AES-GCM encrypt with the given key.
     * Returns Base64(iv + ciphertext).
     */
    private fun encryptWithKey(data: ByteArray, key: ByteArray): String {
        // A fresh 12-byte IV on every call keeps an IV from repeating under the same voiceprint
        // key.
        val iv = ByteArray(12)
        SecureRandom().nextBytes(iv)
        val secretKey = SecretKeySpec(key, "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(128, iv))
        val ciphertext = cipher.doFinal(data)
        // For a 32-byte shard the layout is 12 IV + 32 ciphertext + 16 tag = 60 bytes, which is 80
        // Base64 characters.
        return Base64.encodeToString(iv + ciphertext, Base64.NO_WRAP)
    }

    /**
     * AES-GCM decrypt with the given key.
     */
    private fun decryptWithKey(ciphertext: String, key: ByteArray): ByteArray? {
        return try {
            val combined = Base64.decode(ciphertext, Base64.NO_WRAP)
            // This split must match encryptWithKey's layout: the first 12 bytes are the IV, and
            // the rest is ciphertext followed by the tag.
            val iv = combined.sliceArray(0 until 12)
            val encrypted = combined.sliceArray(12 until combined.size)
            val secretKey = SecretKeySpec(key, "AES")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, iv))
            cipher.doFinal(encrypted)
        } catch (e: Exception) {
            Log.e(TAG, "Decrypt failed: ${e.message}")
            null
        }
    }

    private fun hexToBytes(hex: String): ByteArray {
        val clean = hex.removePrefix("0x")
        // Digits are read with toInt(16), so upper and lower case are both accepted.
        return ByteArray(clean.length / 2) { clean.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /**
     * Each byte becomes exactly two lowercase digits, negative bytes included, so 32 bytes give 64
     * characters.
     */
    private fun bytesToHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
