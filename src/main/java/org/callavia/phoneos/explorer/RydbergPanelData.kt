/*
 * Bundles block, agent, node, throughput and recent-activity figures into one value.
 */
package org.callavia.phoneos.explorer

data class RydbergPanelData(
    val latestBlock: Long,
    val totalAgents: Int,
    val activePoBNodes: Int,
    val tps: Double,
    val recentActivity: List<String>
)
