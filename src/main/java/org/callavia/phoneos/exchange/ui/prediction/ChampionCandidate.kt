/*
 * Immutable record of one team in a champion market: display fields, implied percent, odds, pool,
 * lock flag and team id.
 */
package org.callavia.phoneos.exchange.ui.prediction

data class ChampionCandidate(
    val code: String,
    val flag: String,
    val name: String,
    val impliedProbPct: Int,        // Implied probability, in percent
    val odds: Double = 0.0,
    val pool: Double = 0.0,
    val locked: Boolean = false,
    val teamId: Long = 0L
)
