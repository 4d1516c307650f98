package org.callavia.phoneos.blockchain.domain.model

import java.math.BigInteger

/**
 * Result of a PROBE transaction
 */
data class TransactionResult(
    val hash: String,
    val blockNumber: BigInteger?,
    val status: TransactionStatus,
    val gasUsed: BigInteger?,
    val timestamp: Long
)
