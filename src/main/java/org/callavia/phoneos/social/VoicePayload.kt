/*
 * Describes a recorded voice file by its path, millisecond duration and size.
 */
package org.callavia.phoneos.social

data class VoicePayload(
    val filePath: String,
    val durationMs: Long,
    val fileSize: Long,
)
