/*
 * Status for one wallet; voiceprint defaults to null and canRecover to false.
 */
package org.callavia.phoneos.wallet.recovery

data class RecoveryStatusResponse(
    val walletAddress: String = "",
    val enrolledFactors: List<String> = emptyList(),
    val canRecover: Boolean = false,
    val voiceprint: VoiceprintInfo? = null
)
