/*
 * Decodes a Base64 backup blob and splits it into salt, IV and ciphertext. It derives an AES-256
 * key from the PIN with PBKDF2-HMAC-SHA256 over that salt, then decrypts the ciphertext with
 * AES-GCM; any exception yields null.
 */
package org.callavia.phoneos.wallet

import kotlin.text.Charsets

/**
 * Decrypt an encrypted mnemonic from cloud backup.
 * Format: Base64(salt[16] || iv[12] || ciphertext+tag)
 */
suspend fun decryptMnemonicFromBackup(encryptedBase64: String, pin: String): String? {
    return try {
        val combined = android.util.Base64.decode(encryptedBase64, android.util.Base64.NO_WRAP)
        // A blob of exactly 28 bytes passes this check with an empty ciphertext, which then fails
        // in doFinal and returns null.
        if (combined.size < 16 + 12) return null

        val salt = combined.sliceArray(0 until 16)
        val iv = combined.sliceArray(16 until 28)
        val ciphertext = combined.sliceArray(28 until combined.size)

        // Derive key from PIN + backup salt
        val spec = javax.crypto.spec.PBEKeySpec(
            pin.toCharArray(),
            salt,
            100_000,
            256
        )
        val factory = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val secretKey = factory.generateSecret(spec)
        val key = javax.crypto.spec.SecretKeySpec(secretKey.encoded, "AES")

        // Decrypt
        val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        // The tag is 128 bits, taken from the last 16 ciphertext bytes. doFinal throws if it does
        // not match, for example with a wrong PIN.
        val gcmSpec = javax.crypto.spec.GCMParameterSpec(128, iv)
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, gcmSpec)
        val plaintext = cipher.doFinal(ciphertext)

        String(plaintext, Charsets.UTF_8)
    } catch (e: Exception) {
        android.util.Log.e("WalletManager", "Cloud backup decryption failed: ${e.message}")
        null
    }
}
