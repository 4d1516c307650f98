package org.callavia.phoneos.dex

/**
 * Task with a ticket count and done flag; visible only in this file.
 */
private data class CampaignTask(
    val title: String,
    val tickets: Int,
    val done: Boolean,
)
