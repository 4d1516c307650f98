package org.callavia.phoneos.exchange.ui.prediction

import kotlinx.coroutines.flow.update

internal suspend fun WorldCupViewModel.refreshKoPositions() {
    // Only koPositions is replaced; copy keeps every other field of the current state.
    _state.update {
        val positions = repo.getWorldCupKoPositions()
        it.copy(koPositions = positions)
    }
}
