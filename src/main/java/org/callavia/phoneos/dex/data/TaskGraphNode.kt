/*
 * One task-graph step holding an id, a label, a status string and time text.
 */
package org.callavia.phoneos.dex.data

data class TaskGraphNode(
    val id: String,
    val label: String,
    /** "done" | "running" | "pending" */
    val status: String,
    val ts: String,
)
