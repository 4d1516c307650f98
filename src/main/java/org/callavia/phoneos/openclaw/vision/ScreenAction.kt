package org.callavia.phoneos.openclaw.vision

/**
 * One step of an [ActionPlan]: tap (x, y), type (text), scroll_down, scroll_up, back, done or failed.
 */
data class ScreenAction(
    val action: String,
    val x: Float? = null,
    val y: Float? = null,
    val text: String? = null,
    val description: String,
)
