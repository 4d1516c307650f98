/*
 * Wraps wallet generation as a suspend call, returning the wallet manager's creation result
 * unchanged.
 */
package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.wallet.WalletCreationResult

internal class CreateWalletLambda(
    private val viewModel: MultiChainWalletViewModel,
) {
    suspend operator fun invoke(): WalletCreationResult =
        viewModel.walletManager.generateWallet()
}
