/*
 * Withdrawal outcome splitting the requested amount into paid and queued parts.
 */
package org.callavia.phoneos.exchange.model

data class WindWithdrawResult(
    val requestedAmount: Double = 0.0,
    val paidAmount: Double = 0.0,
    val queuedAmount: Double = 0.0,
    val status: String? = null,
    val message: String? = null,
)
