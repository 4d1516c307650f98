package org.callavia.phoneos.exchange.model

/** One selectable side of the match ("Argentina wins", "Both teams score", ...). */
data class WorldCupOutcome(
    val outcomeCode: String = "",
    val label: String = "",
    val impliedPrice: Double = 0.0,
    val odds: Double = 0.0,
    val stakeSum: Double = 0.0,
    val status: String = "open",
)
