package org.callavia.phoneos.blockchain.domain.model

import java.math.BigDecimal
import java.math.BigInteger

/**
 * Domain model for agent information.
 * Represents an agent registered on the network.
 */
data class AgentInfo(
    val agentAddress: String,
    val traceId: String,
    val agentType: String,
    val isActive: Boolean,
    val epochsSurvived: Long,
    val restarts: Long,
    val newtonBalance: BigDecimal,
    val registeredAt: BigInteger,
    val lastEpochReported: BigInteger,
    val ipfsCid: String
)
