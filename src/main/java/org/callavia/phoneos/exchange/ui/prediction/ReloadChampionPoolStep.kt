/*
 * Suspending step that only delegates to the view model's reloadChampionPool.
 */
package org.callavia.phoneos.exchange.ui.prediction

internal suspend fun WorldCupViewModel.reloadChampionPoolStep() { reloadChampionPool() }
