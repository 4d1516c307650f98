/*
 * Groups a sample count, a duration, a model string and an optional nextReenroll, each defaulting
 * to zero, empty or null.
 */
package org.callavia.phoneos.wallet.recovery

data class VoiceprintInfo(
    val samples: Int = 0,
    val duration: Float = 0f,
    val model: String = "",
    val nextReenroll: String? = null,
)
