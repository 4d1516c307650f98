package org.callavia.phoneos.exchange.ui.prediction

import kotlinx.coroutines.flow.update

internal suspend fun WorldCupViewModel.refreshKoPositions() {
    // Only positionsKo is replaced; copy keeps every other field of the current state.
    _state.update {
        val positions = repo.getWorldCupKoPositions()
        it.copy(positionsKo = positions)
    }
}
