/*
 * One entry of the response's choices list; analyzeScreen reads only the first.
 */
package org.callavia.phoneos.openclaw.vision

data class VisionChoice(val message: VisionMessageContent)
