package org.callavia.phoneos.ui.screen

import org.web3j.crypto.Credentials

internal class SendCredentialsLambda(
    private val viewModel: MultiChainWalletViewModel,
) {
    /**
     * Fetches credentials on every call; nothing is cached here.
     */
    suspend operator fun invoke(): Credentials? =
        viewModel.walletManager.getCredentials()
}
