package org.callavia.phoneos.wallet

import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.callavia.phoneos.wallet.vault.SecretType
import org.web3j.crypto.Credentials

/**
 * Launch a silent vault backup of a wallet secret.
 * Signs with an EIP-191 signer made from the wallet's credentials.
 * The secret's bytes are wiped once the backup finishes or fails.
 */
fun WalletManager.triggerSilentVaultBackup(secret: String, credentials: Credentials, type: SecretType) {
    // The backup runs in its own scope, so this returns at once and the caller gets no result.
    CoroutineScope(Dispatchers.IO).launch {
        var secretBytes = secret.toByteArray(Charsets.UTF_8)
        try {
            vaultRepository.silentBackup(secretBytes, credentials.address, type, makeEip191Signer(credentials))
        } finally {
            // The byte copy is zeroed whether silentBackup returns or throws; the String itself is
            // unchanged.
            secretBytes.fill(0)
        }
    }
}
