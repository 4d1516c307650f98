/*
 * Groups an image's path, thumbnail string, width, height and size into one read-only value.
 */
package org.callavia.phoneos.social

data class ImagePayload(
    val filePath: String,
    val thumbnailBase64: String,
    val width: Int,
    val height: Int,
    val fileSize: Long
)
