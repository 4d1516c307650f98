package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.wallet.EcoViewMode

// Combines the view mode with the other inputs; only the mode is passed on.
internal class ModeSelectionLambda {
    /**
     * walletIndex and address are unused; the result depends on mode alone.
     */
    suspend operator fun invoke(mode: EcoViewMode, walletIndex: Int, address: String): EcoViewMode = mode
}
