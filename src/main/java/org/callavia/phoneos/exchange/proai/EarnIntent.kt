package org.callavia.phoneos.exchange.proai

/**
 * EarnIntent — ProAI Earn/savings management payload.
 *
 * Describes an action on a savings product for a coin; the action defaults to "subscribe".
 */
data class EarnIntent(
    val action: String = "subscribe",
    val coin: String = "",
    val amount: Double = 0.0,
    val apy: Double? = null
)
