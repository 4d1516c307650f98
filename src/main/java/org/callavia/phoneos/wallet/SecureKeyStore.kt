package org.callavia.phoneos.wallet

import javax.inject.Inject
import javax.inject.Singleton

import org.callavia.phoneos.core.security.KeyStoreManager

/**
 * Encrypts wallet secrets (private keys, mnemonics) with an Android Keystore AES-256-GCM key per
 * account, through [KeyStoreManager].
 */
@Singleton
class SecureKeyStore @Inject constructor(
    private val keyStoreManager: KeyStoreManager,
) {

    fun encryptPrivateKey(alias: String, plaintext: String): String =
        keyStoreManager.encrypt(alias, plaintext)

    /** Throws when the key under [alias] is gone or [ciphertext] was tampered with. */
    fun decryptPrivateKey(alias: String, ciphertext: String): String =
        keyStoreManager.decrypt(alias, ciphertext)

    companion object {
        /** One Keystore key per account index. */
        fun privateKeyAlias(accountIndex: Int): String = "wallet_manager_pk_$accountIndex"
    }
}
