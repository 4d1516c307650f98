package org.callavia.phoneos.exchange.model

/** A single boost log entry */
data class WindBoostLog(
    val earningsBefore: Double = 0.0,
    val earningsAfter: Double = 0.0,
    val boostAmount: Double = 0.0,
    val createdAt: String? = null,
    val triggerLevel: String? = null,
)
