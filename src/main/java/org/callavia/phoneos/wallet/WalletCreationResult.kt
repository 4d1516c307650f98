/*
 * Bundles an address, a mnemonic string and an account index, which defaults to 0.
 */
package org.callavia.phoneos.wallet

data class WalletCreationResult(
    val address: String,
    val mnemonic: String,
    val accountIndex: Int = 0,
)
