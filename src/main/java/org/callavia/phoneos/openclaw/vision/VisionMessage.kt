/*
 * A chat message pairing a role with its ordered text and image parts.
 */
package org.callavia.phoneos.openclaw.vision

data class VisionMessage(val role: String, val content: List<VisionContent>)
