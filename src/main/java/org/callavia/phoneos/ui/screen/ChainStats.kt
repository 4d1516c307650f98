package org.callavia.phoneos.ui.screen

/**
 * Network snapshot: block height, active agents and total forged count.
 */
data class ChainStats(
    val blockHeight: Long = 0L,
    val activeAgents: Int = 0,
    val totalForged: Long = 0L,
)
