package org.callavia.phoneos.blockchain.domain.model

import java.math.BigInteger

/**
 * Domain model for epoch information.
 * Represents the current epoch state from the blockchain.
 */
data class EpochInfo(
    val currentEpoch: Long,
    val currentBlock: BigInteger,
    val epochStartBlock: BigInteger,
    val epochEndBlock: BigInteger,
    val blocksRemaining: Long,
    val epochLength: Long,
    val progress: Float
) {
    /**
     * Get the progress as a percentage
     */
    val progressPercent: Int
        get() = (progress * 100).toInt()

    /**
     * Calculate estimated time remaining in seconds.
     * Assumes ~2 second block time.
     */
    val estimatedTimeRemainingSeconds: Long
        get() = blocksRemaining * 2
}
