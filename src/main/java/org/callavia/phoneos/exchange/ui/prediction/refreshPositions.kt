package org.callavia.phoneos.exchange.ui.prediction

import kotlinx.coroutines.flow.update

internal suspend fun WorldCupViewModel.refreshPositions() {
    _state.update {
        // The repo call runs inside update, whose compare-and-set loop may run it more than once.
        it.copy(worldCup1x2Positions = repo.getWorldCup1x2Positions())
    }
}
