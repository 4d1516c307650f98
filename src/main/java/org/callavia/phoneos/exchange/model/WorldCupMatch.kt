package org.callavia.phoneos.exchange.model

/** A World Cup fixture with its embedded markets and outcomes. */
data class WorldCupMatch(
    val id: Long = 0,
    val stage: String = "",
    val matchNo: Int = 0,
    val kickoffAt: Long = 0,
    val venue: String = "",
    val status: String = "scheduled",
    val scoreA: Int = 0,
    val scoreB: Int = 0,
    val isDraw: Boolean = false,
    val teamA: WorldCupTeam = WorldCupTeam(),
    val teamB: WorldCupTeam = WorldCupTeam(),
    val markets: List<WorldCupMarket> = emptyList(),
    val outcomes: List<WorldCupOutcome> = emptyList(),
)
