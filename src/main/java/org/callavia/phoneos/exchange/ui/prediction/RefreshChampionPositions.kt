/*
 * Refreshes champion positions by delegating to the view model's reloadChampionPositions.
 */
package org.callavia.phoneos.exchange.ui.prediction

internal suspend fun WorldCupViewModel.refreshChampionPositions() {
    reloadChampionPositions()
}
