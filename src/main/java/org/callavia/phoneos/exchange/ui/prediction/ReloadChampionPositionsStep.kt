/*
 * Suspending step that only delegates to the view model's reloadChampionPositions.
 */
package org.callavia.phoneos.exchange.ui.prediction

internal suspend fun WorldCupViewModel.reloadChampionPositionsStep() { reloadChampionPositions() }
