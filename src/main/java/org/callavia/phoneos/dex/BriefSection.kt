package org.callavia.phoneos.dex

/**
 * Titled text block with an emoji; private, so usable only in this file.
 */
private data class BriefSection(
    val emoji: String,
    val title: String,
    val body: String,
)
