package org.callavia.phoneos.wallet

import org.callavia.phoneos.wallet.vault.SecretType
import org.web3j.crypto.Credentials

/**
 * Import a wallet from a raw private key (hex string).
 */
suspend fun WalletManager.importFromPrivateKey(privateKeyHex: String, accountIndex: Int): String {
    // "0X" is removed separately because lowercasing happens only after prefix removal;
    // lowercasing lets the hex check cover just a–f.
    val clean = privateKeyHex.trim()
        .removePrefix("0x")
        .removePrefix("0X")
        .lowercase()
    // Validate: exactly 64 hex chars
    val isValidHex = clean.length == 64 && clean.all { it.isDigit() || it in 'a'..'f' }
    // The message carries only the length, never key characters.
    require(isValidHex) { "Invalid private key: length=${clean.length}" }

    // The normalised key is what gets encrypted and backed up: 64 lowercase hex digits with no
    // prefix.
    val keyPair = org.web3j.crypto.ECKeyPair.create(java.math.BigInteger(clean, 16))
    val credentials = Credentials.create(keyPair)

    // Encrypt with account-specific alias
    secureKeyStore.encryptPrivateKey(
        SecureKeyStore.privateKeyAlias(accountIndex), clean
    ).also { encPk ->
        encryptedPrefs.edit()
            .putString(prefKeyEncryptedPk(accountIndex), encPk)
            .putString(prefKeyAddress(accountIndex), credentials.address)
            .putBoolean("has_wallet", true)
            .remove(prefKeyEncryptedMnemonic(accountIndex))
            .apply()
    }

    credentialCache[accountIndex] = credentials

    // Register the account and mark its source
    accountRegistry.registerIndex(accountIndex)
    markWalletSource(accountIndex, "pk_import")

    // Silent backup to Vault
    triggerSilentVaultBackup(clean, credentials, SecretType.PRIVATE_KEY)

    return credentials.address
}
