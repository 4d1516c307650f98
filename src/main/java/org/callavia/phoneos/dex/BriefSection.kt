package org.callavia.phoneos.dex

/**
 * Titled text block with an emoji.
 */
internal data class BriefSection(
    val emoji: String,
    val title: String,
    val body: String,
)
