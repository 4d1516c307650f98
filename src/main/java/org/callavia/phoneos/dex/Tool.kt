/*
 * Describes a launchable entry: display text, target class and extras.
 */
package org.callavia.phoneos.dex

internal data class Tool(
    val emoji: String,
    val title: String,
    val sub: String,
    val target: Class<*>,
    val extras: Map<String, Any> = emptyMap(),
)
