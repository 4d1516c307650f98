package org.callavia.phoneos.wallet.recovery

/**
 * Answer to a voiceprint verification. [enrolledEmbedding] carries the voice-encrypted shard A+B
 * that was enrolled as the biometric "encryptedTemplate".
 */
data class VoiceprintVerifyResponse(
    val isComplete: Boolean = false,
    val enrolledEmbedding: String? = null,
)
