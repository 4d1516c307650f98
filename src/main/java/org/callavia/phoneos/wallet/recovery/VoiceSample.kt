/*
 * Holds one recorded clip's raw PCM bytes, embedding vector, duration, signal-to-noise ratio in
 * decibels and sample rate.
 */
package org.callavia.phoneos.wallet.recovery

data class VoiceSample(
    val pcmData: ByteArray,
    val embedding: FloatArray,
    val durationSec: Float,
    val snrDb: Float,
    val sampleRate: Int,
)
