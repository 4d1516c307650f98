/*
 * Refreshes the champion pool by delegating to the view model's reloadChampionPool.
 */
package org.callavia.phoneos.exchange.ui.prediction

internal suspend fun WorldCupViewModel.refreshChampionPool() {
    reloadChampionPool()
}
