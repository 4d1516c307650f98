package org.callavia.phoneos.wallet.recovery

/**
 * Shard C together with the recovery enrollment state
 */
data class RecoveryShards(
    val shardC: String,
    val isEnrolled: Boolean,
)
