package org.callavia.phoneos.wallet

import org.bitcoinj.crypto.MnemonicCode
import org.web3j.crypto.Keys

/**
 * Derive an address from a mnemonic without storing it.
 */
suspend fun WalletManager.deriveAddress(mnemonic: String): String {
    val words = mnemonic.trim().split("\\s+".toRegex())
    // Empty passphrase, and the words are not checked against the wordlist, unlike
    // importFromMnemonic.
    val seed = MnemonicCode.toSeed(words, "")
    val keyPair = deriveKeyPair(seed, 0)
    return Keys.toChecksumAddress("0x${Keys.getAddress(keyPair)}")
}
