package org.callavia.phoneos.openclaw.vision

/**
 * The reply message of a vision choice; content holds the model's text.
 */
data class VisionMessageContent(val content: String?)
