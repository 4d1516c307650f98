/*
 * Reloads unfinished matches, concurrently attaching knockout outcomes to knockout-stage ones,
 * then publishes them with their stage set and a stage-filtered list.
 */
package org.callavia.phoneos.exchange.ui.prediction

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

internal suspend fun WorldCupViewModel.refreshWorldCupState() {
    // Both final and finished count as done; every other status stays.
    val matches = repo.getWorldCupMatches()
        .filter { it.status != "final" && it.status != "finished" }
    // Load knockout outcomes for every ongoing match in parallel.
    val ordered = coroutineScope {
        // awaitAll returns results in input order, so repository order is kept.
        matches
            .map { m ->
                async {
                    if (isKoStage(m.stage)) {
                        val rows = repo.getWorldCupKoOutcomes(m.id)
                        m.copy(outcomes = rows)
                    } else m
                }
            }
            .awaitAll()
    }
    val stages = ordered.map { it.stage }.toSet()
    // The filtered list uses selectedStage as read inside this update.
    _state.update {
        it.copy(
            matches = filterForStage(ordered, it.selectedStage),
            allUpcoming = ordered,
            presentStages = stages
        )
    }
}
