/*
 * Immutable position snapshot; side and mode are plain strings, so this class accepts any value
 * for them.
 */
package org.callavia.phoneos.dex.data

data class PerpPosition(
    val sym: String,
    val side: String,
    val size: Double,
    val entry: Double,
    val mark: Double,
    val liq: Double,
    val pnl: Double,
    val lev: Int,
    val fund24h: Double,
    val mode: String
)
