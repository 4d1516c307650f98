/*
 * Response body for a vision call, carrying only its list of returned choices.
 */
package org.callavia.phoneos.openclaw.vision

data class VisionResponse(val choices: List<VisionChoice>)
