/*
 * Parses a V3 keystore JSON and decrypts its key pair with the password. It stores the private
 * key, encrypted under the account's alias, alongside the address, then caches the credentials,
 * registers the account and starts a vault backup.
 */
package org.callavia.phoneos.wallet

import org.callavia.phoneos.wallet.vault.SecretType
import org.web3j.crypto.Credentials
import org.web3j.crypto.Wallet
import org.web3j.crypto.WalletFile

/**
 * Import from Ethereum Keystore JSON (V3).
 */
suspend fun WalletManager.importFromKeystoreJson(
    json: String,
    password: String,
    accountIndex: Int
): String {
    val walletFile = com.fasterxml.jackson.databind.ObjectMapper().readValue(
        json, WalletFile::class.java
    )
    // A wrong password or malformed file throws here and nothing is caught, so no state is
    // written.
    val keyPair = Wallet.decrypt(password, walletFile)
    val credentials = Credentials.create(keyPair)
    // toString(16) drops leading zeros, so a key starting with 00 gives 62 characters and is
    // padded back to 64.
    val pkHex = keyPair.privateKey.toString(16).padStart(64, '0')

    secureKeyStore.encryptPrivateKey(
        SecureKeyStore.privateKeyAlias(accountIndex), pkHex
    ).let { encPk ->
        encryptedPrefs.edit()
            .putString(prefKeyEncryptedPk(accountIndex), encPk)
            .putString(prefKeyAddress(accountIndex), credentials.address)
            .putBoolean("has_wallet", true)
            .remove(prefKeyEncryptedMnemonic(accountIndex))
            .apply()
    }

    credentialCache[accountIndex] = credentials
    accountRegistry.registerIndex(accountIndex)
    markWalletSource(accountIndex, "pk_import")
    triggerSilentVaultBackup(pkHex, credentials, SecretType.PRIVATE_KEY)
    return credentials.address
}
