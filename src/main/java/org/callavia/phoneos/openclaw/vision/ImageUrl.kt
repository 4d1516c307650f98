package org.callavia.phoneos.openclaw.vision

/**
 * The image part's URL, here a data:image/jpeg;base64 URL.
 */
data class ImageUrl(val url: String)
