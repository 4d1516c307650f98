/*
 * Completion payload holding shard C and user id, defaulting to empty and zero.
 */
package org.callavia.phoneos.wallet.recovery

data class RecoveryCompleteResponse(
    val shardC: String = "",
    val userId: Long = 0
)
