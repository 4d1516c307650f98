/*
 * Holds a snapshot of a blockchain node's connection, chain height, peers and uptime, and derives
 * a clock-style uptime string on each read.
 */
package org.callavia.phoneos.blockchain.domain.model

import java.math.BigInteger

/**
 * Current status of the blockchain node
 */
data class NodeStatus(
    val isConnected: Boolean,
    val isRunning: Boolean,
    val blockNumber: BigInteger,
    val peerCount: Int,
    val chainId: Long,
    val rpcEndpoint: String,
    val uptimeSeconds: Long,
    val lastHeartbeat: Long
) {
    val uptimeFormatted: String
        get() {
            // Hours are not wrapped at 24, so 90061 seconds formats as 25:01:01.
            val hours = uptimeSeconds / 3600
            val minutes = (uptimeSeconds % 3600) / 60
            val seconds = uptimeSeconds % 60
            return String.format("%02d:%02d:%02d", hours, minutes, seconds)
        }
}
