package org.callavia.phoneos.wallet.recovery

/**
 * Data classes for voiceprint recovery
 * Wallet Recovery System - Voiceprint enrollment
 */
data class EnrollmentResult(
    val encryptedEmbedding: String,
    val enrollmentSamples: Int,
    val enrollmentDuration: Float,
    val snrAvg: Float,
    val modelVersion: String
)
