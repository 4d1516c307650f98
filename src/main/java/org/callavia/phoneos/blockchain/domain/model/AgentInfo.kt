package org.callavia.phoneos.blockchain.domain.model

import java.math.BigDecimal
import java.math.BigInteger

/**
 * Domain model for agent information.
 * Represents an agent registered on the network.
 */
data class AgentInfo(
    val agentId: String,
    val owner: String,
    val name: String,
    val isActive: Boolean,
    val totalTasks: Long,
    val completedTasks: Long,
    val rewardsClaimed: BigDecimal,
    val registrationBlock: BigInteger,
    val lastActiveBlock: BigInteger,
    val metadata: String
) {
    /**
     * Get the task completion rate as a fraction of total tasks
     */
    val completionRate: Float
        get() = if (totalTasks > 0) {
            (completedTasks.toFloat() / totalTasks.toFloat())
        } else {
            // Zero or negative totals return 0 rather than dividing, since 0f / 0f would give NaN;
            // e.g. 3 of 4 completed gives 0.75.
            0f
        }
}
