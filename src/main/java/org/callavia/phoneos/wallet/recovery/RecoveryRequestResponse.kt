/*
 * Recovery request reply; defaults give a 300-second challenge expiry and two required factors.
 */
package org.callavia.phoneos.wallet.recovery

data class RecoveryRequestResponse(
    val requestId: String = "",
    val challengePhrase: String = "",
    val challengeExpireSeconds: Int = 300,
    val availableFactors: List<String> = emptyList(),
    val requiredFactors: Int = 2
)
