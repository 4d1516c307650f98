package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.wallet.WalletSweepService

internal class ConfirmSweepLambda(
    private val viewModel: MultiChainWalletViewModel,
    private val plan: WalletSweepService.SweepPlan,
) {
    /**
     * Runs the given plan for real (dryRun off, so it broadcasts) from the account in view; nothing is re-planned here.
     */
    suspend operator fun invoke(): WalletSweepService.SweepExecResult =
        viewModel.sweepService.executeSweep(
            plan,
            accountIndex = viewModel.viewIndex() ?: error("No wallet credentials"),
            dryRun = false,
        )
}
