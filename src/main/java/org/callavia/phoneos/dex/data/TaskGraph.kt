package org.callavia.phoneos.dex.data

/**
 * A titled sequence of task steps owned by a digital human broker.
 */
data class TaskGraph(
    val title: String,
    val ownerHumanId: String,
    val nodes: List<TaskGraphNode>,
)
