package org.callavia.phoneos.agent.dissipative

/**
 * Lightweight state model for dissipative agent mode.
 */
data class AgentState(
    val status: String = "Initializing",
    val overallScore: Double = 0.0,
    val txCount: Int = 0,
    val eventCount: Int = 0,
    val lastEvent: String = ""
)
