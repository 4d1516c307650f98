/*
 * Names the secret kinds; toString returns the wire string, such as privateKey.
 */
package org.callavia.phoneos.wallet.vault

enum class SecretType(val wire: String) {
    MNEMONIC("mnemonic"),
    PRIVATE_KEY("privateKey");

    override fun toString(): String = wire
}
