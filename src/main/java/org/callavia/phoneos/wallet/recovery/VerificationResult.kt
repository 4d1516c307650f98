/*
 * Scored check outcome; highConfidence defaults to false and reason to empty.
 */
package org.callavia.phoneos.wallet.recovery

data class VerificationResult(
    val score: Float,
    val passed: Boolean,
    val highConfidence: Boolean = false,
    val reason: String = ""
)
