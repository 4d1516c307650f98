/*
 * Collects view-mode emissions and reloads the view model once for each one; the emitted mode
 * itself is ignored.
 */
package org.callavia.phoneos.ui.screen

import kotlinx.coroutines.flow.FlowCollector
import org.callavia.phoneos.wallet.EcoViewMode

internal class ReloadCollector(
    private val viewModel: MultiChainWalletViewModel,
) : FlowCollector<EcoViewMode> {
    override suspend fun emit(value: EcoViewMode) {
        viewModel.reloadForView()
    }
}
