package org.callavia.phoneos.openclaw.vision

/**
 * Outcome of one executed [ScreenAction].
 */
data class ActionExecutionResult(val success: Boolean, val message: String)
