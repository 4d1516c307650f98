/*
 * Fetches shkdAvailable from the repository and stores it as a Double, leaving the rest of the
 * state unchanged.
 */
package org.callavia.phoneos.exchange.ui.prediction

import kotlinx.coroutines.flow.update

internal suspend fun WorldCupViewModel.refreshShkdAvailable() {
    _state.update {
        val v = repo.getShkdAvailable()
        it.copy(shkdAvailable = v.toDouble())
    }
}
