/*
 * Immutable discovery listing where tag, tvl and colorHex may be null and featured defaults to
 * false.
 */
package org.callavia.phoneos.dapp

data class DAppDiscoveryEntry(
    val name: String,
    val url: String,
    val emoji: String,
    val description: String,
    val category: String,
    val tag: String? = null,
    val tvl: String? = null,
    val colorHex: String? = null,
    val featured: Boolean = false,
)
