package org.callavia.phoneos.dex

/**
 * One line of the asset check-up: its status, whether it is good, and whether it comes from real data.
 */
internal data class CheckItem(
    val label: String,
    val status: String,
    val good: Boolean,
    val note: String,
    val real: Boolean,
)
