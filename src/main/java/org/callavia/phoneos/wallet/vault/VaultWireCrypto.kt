package org.callavia.phoneos.wallet.vault

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * Wallet-side wire-format crypto for the Vault password flow.
 *
 * - RSA / OAEP / SHA-256 / MGF1-SHA-256 wraps a random AES session key
 * - AES-256-GCM with 12-byte IV + 16-byte tag encrypts the secret
 * - AAD = walletAddress.lowercase(Locale.US), ASCII
 * - All envelope fields are Base64 without line wrapping
 */
object VaultWireCrypto {

    private const val AES_KEY_LEN_BYTES = 32           // AES-256
    private const val GCM_IV_LEN_BYTES = 12
    private const val GCM_TAG_LEN_BYTES = 16

    /**
     * Parse a Base64 RSA SubjectPublicKeyInfo DER, optionally wrapped in PEM
     * BEGIN/END markers. Returns a java.security.PublicKey.
     */
    fun parseServerPublicKey(pem: String): PublicKey {
        // Both bare Base64 and multi-line PEM are accepted. Only the PUBLIC KEY markers are
        // stripped, and any other text that isn't Base64 makes decode throw.
        val sanitized = pem
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\\s".toRegex(), "")
        val der = Base64.decode(sanitized, Base64.DEFAULT)
        val spec = X509EncodedKeySpec(der)
        // An SPKI that doesn't hold an RSA key fails here with InvalidKeySpecException.
        return KeyFactory.getInstance("RSA").generatePublic(spec)
    }

    /**
     * Encrypt the secret and emit an [EncryptedPayload] envelope.
     *
     * @param secret bytes of the secret to protect (this function does not retain references).
     * @param walletAddress wallet address. Lowercased for AAD only.
     * @param serverPubKey RSA public key for the Vault API.
     */
    fun seal(secret: ByteArray, walletAddress: String, serverPubKey: PublicKey): EncryptedPayload {
        require(secret.isNotEmpty()) { "secret must not be empty" }
        require(walletAddress.isNotBlank()) { "walletAddress must not be blank" }

        // A fresh session key and IV are made on every call, so one key is never used with two
        // IVs.
        val rng = SecureRandom()

        // Generate 32-byte session key Kₛ
        val kS = ByteArray(AES_KEY_LEN_BYTES).also { rng.nextBytes(it) }
        // Generate 12-byte IV
        val iv = ByteArray(GCM_IV_LEN_BYTES).also { rng.nextBytes(it) }

        // AAD = walletAddress.lowercase(US) ASCII
        val aad = walletAddress.lowercase(Locale.US).toByteArray(Charsets.US_ASCII)

        try {
            // AES-GCM encrypt(Kₛ, secret, IV, aad)
            val (ciphertext, authTag) = aesGcmEncrypt(kS, iv, aad, secret)

            // RSA-OAEP-SHA256-MGF1-SHA256 wrap Kₛ
            val rsaCipher = Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
                // The explicit spec fixes both OAEP digests at SHA-256 with an empty label, so the
                // server has to unwrap with exactly these parameters.
                init(
                    Cipher.ENCRYPT_MODE,
                    serverPubKey,
                    OAEPParameterSpec(
                        "SHA-256",
                        "MGF1",
                        MGF1ParameterSpec.SHA256,
                        PSource.PSpecified.DEFAULT
                    )
                )
            }
            // The output is as long as the modulus, for example 256 bytes for a 2048-bit key.
            val encryptedSessionKey = rsaCipher.doFinal(kS)

            // This field holds the ciphertext without the tag, which travels separately in
            // authTag.
            return EncryptedPayload(
                encryptedSessionKey = Base64.encodeToString(encryptedSessionKey, Base64.NO_WRAP),
                ciphertext = Base64.encodeToString(ciphertext, Base64.NO_WRAP),
                iv = Base64.encodeToString(iv, Base64.NO_WRAP),
                authTag = Base64.encodeToString(authTag, Base64.NO_WRAP)
            )
        } finally {
            // Zeroize session key and IV whether or not sealing succeeded
            kS.fill(0)
            // The finally block runs after the payload strings are built, so zeroing doesn't touch
            // the returned values.
            iv.fill(0)
        }
    }

    /**
     * AES-256-GCM encrypt with explicit IV + AAD; returns (ciphertext, tag).
     */
    internal fun aesGcmEncrypt(
        key: ByteArray,
        iv: ByteArray,
        aad: ByteArray,
        plaintext: ByteArray
    ): Pair<ByteArray, ByteArray> {
        require(key.size == AES_KEY_LEN_BYTES) { "key must be 32 bytes (AES-256)" }
        require(iv.size == GCM_IV_LEN_BYTES) { "iv must be 12 bytes (GCM)" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(GCM_TAG_LEN_BYTES * 8, iv)
            )
            // The AAD must be supplied before doFinal. It is authenticated but not encrypted.
            updateAAD(aad)
        }
        // Cipher.doFinal returns ct || tag concatenated
        val ctPlusTag = cipher.doFinal(plaintext)
        // The GCM ciphertext is as long as the plaintext. For example, an 11-byte plaintext gives
        // 27 bytes: indices 0–10 are ciphertext and 11–26 are the tag.
        val ciphertext = ctPlusTag.copyOfRange(0, ctPlusTag.size - GCM_TAG_LEN_BYTES)
        val authTag = ctPlusTag.copyOfRange(ctPlusTag.size - GCM_TAG_LEN_BYTES, ctPlusTag.size)
        return ciphertext to authTag
    }

    /**
     * Self-check against a fixed AES-GCM known-answer vector.
     *
     * Returns true when ciphertext and tag match the expected hex.
     */
    fun selfTestAesGcmVector(): Boolean {
        // With fixed inputs the output is deterministic, so any change to the cipher setup, the
        // AAD handling or the ct/tag split shows up as a mismatch.
        val key = ByteArray(AES_KEY_LEN_BYTES)                              // 32×00
        val iv = ByteArray(GCM_IV_LEN_BYTES)                                // 12×00
        val aad = ByteArray(20) { 0x11 }                                    // 20×11
        val plaintext = "hello vault".toByteArray(Charsets.UTF_8)           //  11 bytes

        val (ciphertext, authTag) = aesGcmEncrypt(key, iv, aad, plaintext)

        val ctHex = ciphertext.toHex()
        val tagHex = authTag.toHex()
        val expectedCt = "a6c22c5122401d0f7222b1"                           // 11 bytes
        val expectedTag = "8238f5ee43f838d280f52b156854ee49"                // 16 bytes

        return ctHex == expectedCt && tagHex == expectedTag
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
