package org.callavia.phoneos.blockchain.domain.model

import java.math.BigInteger

/**
 * Domain model for behavior history record.
 * Represents an on-chain activity record.
 */
data class BehaviorRecord(
    val id: Long,
    val timestamp: Long,
    val behaviorType: BehaviorType,
    val description: String,
    val scoreImpact: Double,
    val blockNumber: BigInteger,
    val transactionHash: String?
)
