package org.callavia.phoneos.wallet

import org.bitcoinj.crypto.MnemonicCode
import org.callavia.phoneos.wallet.vault.SecretType
import org.web3j.crypto.Credentials

/**
 * Import a wallet from a BIP-39 mnemonic phrase and populate the credential cache.
 */
suspend fun WalletManager.importFromMnemonic(mnemonic: String, accountIndex: Int): String {
    val words = mnemonic.trim().split("\\s+".toRegex())
    // Throws on an unknown word or bad checksum before anything is stored.
    MnemonicCode.INSTANCE.check(words)

    // Empty passphrase and path index 0 whatever accountIndex is, so this matches deriveAddress
    // for the same words.
    val seed = MnemonicCode.toSeed(words, "")
    val keyPair = deriveKeyPair(seed, 0)
    val credentials = Credentials.create(keyPair)

    storeAccount(accountIndex, mnemonic, keyPair)
    credentialCache[accountIndex] = credentials

    // Register the account and mark its source
    accountRegistry.registerIndex(accountIndex)
    markWalletSource(accountIndex, "mnemonic_import")

    // Silent backup to Vault
    triggerSilentVaultBackup(mnemonic, credentials, SecretType.MNEMONIC)

    return credentials.address
}
