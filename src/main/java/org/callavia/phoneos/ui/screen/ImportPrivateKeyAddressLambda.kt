/*
 * Stores a private key and an index; invoking it passes both to the wallet manager's private-key
 * import and returns its string.
 */
package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.wallet.importFromPrivateKey

internal class ImportPrivateKeyAddressLambda(
    private val viewModel: MultiChainWalletViewModel,
    private val key: String,
    private val index: Int,
) {
    suspend operator fun invoke(): String =
        viewModel.walletManager.importFromPrivateKey(key, index)
}
