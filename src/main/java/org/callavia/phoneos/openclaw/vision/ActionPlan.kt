package org.callavia.phoneos.openclaw.vision

/**
 * The vision model's JSON answer: what it sees, why, and the actions to take next.
 */
data class ActionPlan(
    val observation: String,
    val reasoning: String,
    val actions: List<ScreenAction>,
    val confidence: Float,
)
