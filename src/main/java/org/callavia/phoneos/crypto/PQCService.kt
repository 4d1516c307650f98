package org.callavia.phoneos.crypto

import android.util.Base64
import android.util.Log
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.Volatile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumKeyGenerationParameters
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumKeyPairGenerator
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumParameters
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumPrivateKeyParameters
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumPublicKeyParameters
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumSigner
import org.bouncycastle.pqc.crypto.crystals.kyber.KyberKEMExtractor
import org.bouncycastle.pqc.crypto.crystals.kyber.KyberKEMGenerator
import org.bouncycastle.pqc.crypto.crystals.kyber.KyberKeyGenerationParameters
import org.bouncycastle.pqc.crypto.crystals.kyber.KyberKeyPairGenerator
import org.bouncycastle.pqc.crypto.crystals.kyber.KyberParameters
import org.bouncycastle.pqc.crypto.crystals.kyber.KyberPrivateKeyParameters
import org.bouncycastle.pqc.crypto.crystals.kyber.KyberPublicKeyParameters

/**
 * Post-Quantum Cryptography Service.
 *
 * Uses BouncyCastle's lightweight NIST PQC implementations:
 *   - KEM:  CRYSTALS-Kyber 768 (NIST FIPS 203 / ML-KEM-768)
 *   - Sig:  CRYSTALS-Dilithium 3 (NIST FIPS 204 / ML-DSA-65)
 *
 * Architecture:
 *   1. The node generates Kyber-768 + Dilithium-3 keypairs on initialization.
 *   2. Peer public keys are registered per address.
 *   3. To start a session, sender encapsulates a shared secret with Kyber KEM
 *      and transmits the ciphertext. Recipient decapsulates it.
 *   4. Subsequent messages are AES-256-GCM encrypted using the shared secret.
 *   5. Messages are signed/verified with Dilithium-3 for authentication.
 */
object PQCService {

    private const val TAG = "PQCService"
    private val rng: SecureRandom = SecureRandom()

    // Our Kyber-768 keypair
    @Volatile private var kyberPub: KyberPublicKeyParameters? = null
    @Volatile private var kyberPriv: KyberPrivateKeyParameters? = null

    // Our Dilithium-3 keypair
    @Volatile private var dilPub: DilithiumPublicKeyParameters? = null
    @Volatile private var dilPriv: DilithiumPrivateKeyParameters? = null

    @Volatile private var ready = false

    // Per-peer sessions: peerAddress -> AES-256 shared secret bytes
    private val sessions = ConcurrentHashMap<String, ByteArray>()

    // Registered peer public keys: peerAddress -> Pair(KyberPublicKey, DilithiumPublicKey)
    private val peerKeys = ConcurrentHashMap<String, Pair<KyberPublicKeyParameters, DilithiumPublicKeyParameters>>()

    // ─── Initialization ─────────────────────────────────────────────────────────

    /**
     * Initialize PQC key pairs on the Default dispatcher (CPU-intensive).
     * Generates Kyber-768 KEM + Dilithium-3 signature keys.
     * @return true if successful
     */
    suspend fun initialize(): Boolean = withContext(Dispatchers.Default) {
        synchronized(this@PQCService) {
            if (ready) return@withContext true
            try {
                generateKeys()
                ready = true
                Log.d(TAG, "PQC keys generated (Kyber-768 + Dilithium3)")
                true
            } catch (e: Exception) {
                Log.e(TAG, "PQC initialization failed: ${e.message}")
                false
            }
        }
    }

    fun isReady(): Boolean = ready

    private fun generateKeys() {
        // Kyber-768 KEM keypair
        val kyberGen = KyberKeyPairGenerator()
        kyberGen.init(KyberKeyGenerationParameters(rng, KyberParameters.kyber768))
        val kyberKP = kyberGen.generateKeyPair()
        kyberPub = kyberKP.public as KyberPublicKeyParameters
        kyberPriv = kyberKP.private as KyberPrivateKeyParameters

        // Dilithium-3 signature keypair
        val dilGen = DilithiumKeyPairGenerator()
        dilGen.init(DilithiumKeyGenerationParameters(rng, DilithiumParameters.dilithium3))
        val dilKP = dilGen.generateKeyPair()
        dilPub = dilKP.public as DilithiumPublicKeyParameters
        dilPriv = dilKP.private as DilithiumPrivateKeyParameters
    }

    // ─── Public Key Export ──────────────────────────────────────────────────────

    /**
     * Returns (kyberPublicKeyBase64, dilithiumPublicKeyBase64), or null if not ready.
     */
    fun getEncodedPublicKeys(): Pair<String, String>? {
        val kp = kyberPub ?: return null
        val dp = dilPub ?: return null
        return Pair(
            Base64.encodeToString(kp.publicKey, Base64.NO_WRAP),
            Base64.encodeToString(dp.encoded, Base64.NO_WRAP)
        )
    }

    /**
     * Register a peer's PQC public keys.
     * Keys are Base64-encoded raw bytes.
     */
    fun registerPeerKeys(address: String, kyberPubB64: String, dilPubB64: String) {
        try {
            val kyberBytes = Base64.decode(kyberPubB64, Base64.NO_WRAP)
            val dilBytes   = Base64.decode(dilPubB64,   Base64.NO_WRAP)
            val kp = KyberPublicKeyParameters(KyberParameters.kyber768, kyberBytes)
            val dp = DilithiumPublicKeyParameters(DilithiumParameters.dilithium3, dilBytes)
            peerKeys[address.lowercase()] = Pair(kp, dp)
            Log.d(TAG, "Peer keys registered for ${address.takeLast(8)}")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to register peer keys: ${e.message}")
        }
    }

    // ─── Session Establishment (Kyber KEM) ──────────────────────────────────────

    /**
     * Initiate a session with a peer using their Kyber public key.
     * Returns the KEM encapsulation (Base64-encoded ciphertext) to transmit.
     * Returns null if peer keys are not registered or encapsulation fails.
     */
    suspend fun initiateSession(peerAddress: String): String? = withContext(Dispatchers.Default) {
        val (kyberPeerPub, _) = peerKeys[peerAddress.lowercase()] ?: return@withContext null
        try {
            val kemGen = KyberKEMGenerator(rng)
            val encapsulated = kemGen.generateEncapsulated(kyberPeerPub)
            val sharedSecret = encapsulated.secret   // 32-byte AES key material
            sessions[peerAddress.lowercase()] = sharedSecret.copyOf(32)
            Base64.encodeToString(encapsulated.encapsulation, Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.w(TAG, "KEM initiation failed: ${e.message}")
            null
        }
    }

    /**
     * Respond to a session initiation from a peer.
     * @param peerAddress  sender's address
     * @param encapsulationB64  Base64 Kyber ciphertext from initiateSession()
     * @return true if shared secret established
     */
    suspend fun respondToSession(peerAddress: String, encapsulationB64: String): Boolean =
        withContext(Dispatchers.Default) {
            val priv = kyberPriv ?: return@withContext false
            try {
                val ct = Base64.decode(encapsulationB64, Base64.NO_WRAP)
                val extractor = KyberKEMExtractor(priv)
                val sharedSecret = extractor.extractSecret(ct)
                sessions[peerAddress.lowercase()] = sharedSecret.copyOf(32)
                true
            } catch (e: Exception) {
                Log.w(TAG, "KEM response failed: ${e.message}")
                false
            }
        }

    /** @return true if an active AES session exists for the given peer */
    fun hasPQCSession(peerAddress: String): Boolean =
        sessions.containsKey(peerAddress.lowercase())

    // ─── AES-256-GCM Encryption ─────────────────────────────────────────────────

    /**
     * Encrypt a plaintext message for a peer using AES-256-GCM.
     * Also produces a Dilithium-3 signature over the plaintext.
     *
     * @return EncryptedMessage with Base64-encoded IV+ciphertext and Dilithium signature,
     *         or null if no session exists.
     */
    suspend fun encryptMessage(plainText: String, peerAddress: String): EncryptedMessage? =
        withContext(Dispatchers.Default) {
            val sessionKey = sessions[peerAddress.lowercase()] ?: return@withContext null
            try {
                // AES-256-GCM encrypt
                val iv = ByteArray(12).also { rng.nextBytes(it) }
                val aesKey = SecretKeySpec(sessionKey, "AES")
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, aesKey, GCMParameterSpec(128, iv))
                val ciphertext = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
                val blob = iv + ciphertext   // prepend IV to ciphertext

                // Dilithium3 sign over the plaintext; empty signature if signing is unavailable
                val sig = signBytes(plainText.toByteArray(Charsets.UTF_8))
                val sigB64: String = sig?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: ""

                EncryptedMessage(
                    cipherText = Base64.encodeToString(blob, Base64.NO_WRAP),
                    signature  = sigB64
                )
            } catch (e: Exception) {
                Log.w(TAG, "Encrypt failed: ${e.message}")
                null
            }
        }

    /**
     * Decrypt a message from a peer using the established AES-256-GCM session key.
     * Also verifies the Dilithium-3 signature if present.
     *
     * @return DecryptedMessage with plaintext and signature verification result,
     *         or null if decryption fails.
     */
    suspend fun decryptMessage(
        encryptedB64: String,
        sigB64: String,
        senderAddress: String
    ): DecryptedMessage? = withContext(Dispatchers.Default) {
        val sessionKey = sessions[senderAddress.lowercase()] ?: return@withContext null
        try {
            val blob = Base64.decode(encryptedB64, Base64.NO_WRAP)
            val iv         = blob.copyOfRange(0, 12)
            val ciphertext = blob.copyOfRange(12, blob.size)

            // AES-256-GCM decrypt
            val aesKey = SecretKeySpec(sessionKey, "AES")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(128, iv))
            val plainBytes = cipher.doFinal(ciphertext)
            val plainText = String(plainBytes, Charsets.UTF_8)

            // Verify Dilithium signature against the sender's registered key
            var verified = false
            if (sigB64.isNotEmpty()) {
                val peerDilPub = peerKeys[senderAddress.lowercase()]?.second
                if (peerDilPub != null) {
                    val sig = Base64.decode(sigB64, Base64.NO_WRAP)
                    verified = verifyBytes(plainBytes, sig, peerDilPub)
                }
            }

            DecryptedMessage(text = plainText, verified = verified)
        } catch (e: Exception) {
            Log.w(TAG, "Decrypt failed: ${e.message}")
            null
        }
    }

    // ─── Dilithium Signing ──────────────────────────────────────────────────────

    /** Sign raw bytes with our Dilithium-3 key. Returns null if no key or on error. */
    private fun signBytes(msgBytes: ByteArray): ByteArray? {
        val priv = dilPriv ?: return null
        return try {
            val signer = DilithiumSigner()
            signer.init(true, priv)
            signer.generateSignature(msgBytes)
        } catch (e: Exception) {
            Log.w(TAG, "Sign failed: ${e.message}")
            null
        }
    }

    /** Verify a Dilithium-3 signature from a registered peer. */
    private fun verifyBytes(msgBytes: ByteArray, sig: ByteArray, pubKey: DilithiumPublicKeyParameters): Boolean {
        return try {
            val signer = DilithiumSigner()
            signer.init(false, pubKey)
            signer.verifySignature(msgBytes, sig)
        } catch (e: Exception) {
            false
        }
    }

    /** Sign raw bytes with our Dilithium-3 key. Returns Base64 signature, or null on error. */
    fun signMessage(msgBytes: ByteArray): String? {
        return signBytes(msgBytes)?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
    }

    /** Clear all peer sessions */
    fun clearSessions() = sessions.clear()

    /** Reset all keys and sessions */
    fun reset() {
        kyberPub = null; kyberPriv = null
        dilPub   = null; dilPriv   = null
        ready = false
        sessions.clear(); peerKeys.clear()
    }

    // ─── Data Classes ───────────────────────────────────────────────────────────

    /** AES-256-GCM encrypted message: IV+ciphertext in one blob, + Dilithium signature */
    data class EncryptedMessage(
        val cipherText: String,   // Base64: 12-byte IV || AES-256-GCM ciphertext
        val signature: String     // Base64: Dilithium-3 signature over plaintext
    )

    /** Result of decrypting a peer message */
    data class DecryptedMessage(
        val text: String,         // Decrypted plaintext
        val verified: Boolean     // true if Dilithium-3 signature verified OK
    )
}
