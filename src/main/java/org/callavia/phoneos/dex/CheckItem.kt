package org.callavia.phoneos.dex

/**
 * Private, so only code in this file can use it.
 */
private data class CheckItem(
    val label: String,
    val status: String,
    val good: Boolean,
    val note: String,
    val real: Boolean,
)
