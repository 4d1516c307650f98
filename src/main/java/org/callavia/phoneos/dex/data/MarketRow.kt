/*
 * Immutable market row whose recommendedHumanId and tag default to null, so callers may omit them.
 */
package org.callavia.phoneos.dex.data

data class MarketRow(
    val sym: String,
    val chainId: Int,
    val last: Double,
    val ch24: Double,
    val vol24: String,
    val funding: Double,
    val type: String,
    val recommendedHumanId: String? = null,
    val tag: String? = null
)
