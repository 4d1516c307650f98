package org.callavia.phoneos.agent.dissipative

/**
 * Lightweight state model for dissipative agent mode.
 */
data class AgentState(
    val mode: String = "Initializing",
    val pobScore: Double = 0.0,
    val txsToday: Int = 0,
    val eventsProcessed: Int = 0,
    val lastActivity: String = ""
)
