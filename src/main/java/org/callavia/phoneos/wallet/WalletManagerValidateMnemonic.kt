package org.callavia.phoneos.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.bitcoinj.crypto.MnemonicCode
import org.bitcoinj.crypto.MnemonicException

/**
 * Validate a BIP-39 mnemonic phrase.
 * @return true if the mnemonic is a valid BIP-39 phrase
 */
suspend fun WalletManager.validateMnemonic(mnemonic: String): Boolean = withContext(Dispatchers.IO) {
    try {
        // Trimming first avoids empty edge tokens, and any run of whitespace separates words.
        val words = mnemonic.trim().split(Regex("\\s+"))
        // check throws MnemonicException on a bad phrase; only that exception is mapped to false.
        MnemonicCode.INSTANCE.check(words)
        true
    } catch (e: MnemonicException) {
        false
    }
}
