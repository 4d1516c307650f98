package org.callavia.phoneos.wallet.recovery

import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.sqrt

/**
 * Voiceprint enrolment and voice-derived keys for wallet recovery.
 */
@Singleton
class VoiceprintManager @Inject constructor() {

    companion object {
        private const val MIN_SAMPLES = 3
        private const val MIN_SNR_DB = 10f
        private const val MODEL_VERSION = "voiceprint-v1"
    }

    /**
     * Averages the L2-normalised sample embeddings. Null when there are too few samples or their
     * mean SNR is too low.
     */
    fun enrollFromSamples(samples: List<VoiceSample>): EnrollmentResult? {
        if (samples.size < MIN_SAMPLES) return null
        val snrAvg = samples.map { it.snrDb }.average().toFloat()
        if (snrAvg < MIN_SNR_DB) return null
        val dim = samples.first().embedding.size
        if (dim == 0 || samples.any { it.embedding.size != dim }) return null

        val sum = FloatArray(dim)
        for (s in samples) {
            val n = normalize(s.embedding)
            for (i in 0 until dim) sum[i] += n[i]
        }
        val mean = normalize(FloatArray(dim) { sum[it] / samples.size })
        // Same encoding as the embedding sent for verification (RecoveryRepository).
        val buf = ByteBuffer.allocate(dim * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (v in mean) buf.putFloat(v)
        return EnrollmentResult(
            encryptedEmbedding = Base64.encodeToString(buf.array(), Base64.NO_WRAP),
            enrollmentSamples = samples.size,
            enrollmentDuration = samples.sumOf { it.durationSec.toDouble() }.toFloat(),
            snrAvg = snrAvg,
            modelVersion = MODEL_VERSION,
        )
    }

    /**
     * 32-byte key from an embedding: the sign of each normalised component (a coarse quantisation
     * that a later take of the same voice reproduces), hashed with SHA-256.
     */
    fun deriveKeyFromEmbedding(embedding: FloatArray): ByteArray {
        val bits = normalize(embedding).map { if (it >= 0f) 1.toByte() else 0.toByte() }.toByteArray()
        return MessageDigest.getInstance("SHA-256").digest(bits)
    }

    private fun normalize(v: FloatArray): FloatArray {
        val norm = sqrt(v.fold(0.0) { acc, x -> acc + x * x }).toFloat()
        return if (norm == 0f) v.copyOf() else FloatArray(v.size) { v[it] / norm }
    }
}
