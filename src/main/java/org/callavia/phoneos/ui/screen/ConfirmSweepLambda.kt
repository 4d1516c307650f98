package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.wallet.WalletSweepService

internal class ConfirmSweepLambda(
    private val viewModel: MultiChainWalletViewModel,
    private val plan: WalletSweepService.SweepPlan,
) {
    /**
     * Runs the given plan with broadcast on; nothing is re-planned here.
     */
    suspend operator fun invoke(): WalletSweepService.SweepExecResult =
        viewModel.sweepService.executeSweep(
            plan,
            broadcast = true,
        )
}
