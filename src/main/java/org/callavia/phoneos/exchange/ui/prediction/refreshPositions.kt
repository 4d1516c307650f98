/*
 * Replaces positions1x2 in state with a fresh repository fetch, keeping other fields.
 */
package org.callavia.phoneos.exchange.ui.prediction

import kotlinx.coroutines.flow.update

internal suspend fun WorldCupViewModel.refreshPositions() {
    _state.update {
        it.copy(positions1x2 = repo.getWorldCup1x2Positions())
    }
}
