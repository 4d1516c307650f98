/*
 * Stores a mnemonic and an index; invoking it passes both to the wallet manager's mnemonic import
 * and returns its string.
 */
package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.wallet.importFromMnemonic

internal class ImportMnemonicAddressLambda(
    private val viewModel: MultiChainWalletViewModel,
    private val mnemonic: String,
    private val index: Int,
) {
    suspend operator fun invoke(): String =
        viewModel.walletManager.importFromMnemonic(mnemonic, index)
}
