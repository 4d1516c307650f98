package org.callavia.phoneos.ui.screen

import org.web3j.crypto.Credentials

internal class SendTokenCredentialsLambda(
    private val viewModel: MultiChainWalletViewModel,
) {
    /**
     * Fetches the credentials of the account in view on every call; nothing is cached here.
     */
    suspend operator fun invoke(): Credentials? =
        viewModel.viewIndex()?.let { viewModel.walletManager.getCredentials(it) }
}
