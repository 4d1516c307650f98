/*
 * Immutable record of a DApp's name, url, emoji, description and category.
 */
package org.callavia.phoneos.dapp

data class DAppEntry(
    val name: String,
    val url: String,
    val emoji: String,
    val description: String,
    val category: String
)
