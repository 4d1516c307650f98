package org.callavia.phoneos.dex

/**
 * Task with a ticket count and done flag.
 */
internal data class CampaignTask(
    val title: String,
    val tickets: Int,
    val done: Boolean,
)
