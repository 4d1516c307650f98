/*
 * Immutable value holding one agent's details, with structural equality and copy for building
 * changed versions.
 */
package org.callavia.phoneos.ui.screen

/**
 * Only the first eight parameters are required; the rest default to 0, an empty string or an empty
 * list.
 */
data class AgentItem(
    val username: String,
    val name: String,
    val nameZh: String,
    val category: String,
    val icon: String,
    val pobScore: Int,
    val status: String,
    val platform: String,
    val generation: Int = 0,
    val autonomyRate: Int = 0,
    val grade: String = "",
    val skills: List<String> = emptyList(),
    val contractAddress: String = "",
    val description: String = "",
    val descriptionZh: String = "",
    val heartbeatBpm: Int = 0,
    val transactions: Int = 0,
    val users: Int = 0,
    val childCount: Int = 0,
    val lastAction: String = "",
    val lastActionTime: Int = 0,
    val birthBlock: Int = 0
)
