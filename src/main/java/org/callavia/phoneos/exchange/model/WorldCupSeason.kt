package org.callavia.phoneos.exchange.model

/**
 * The season's current stage, against which the featured upcoming matches are filtered.
 */
data class WorldCupSeason(
    val currentStage: String,
)
