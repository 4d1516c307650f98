/*
 * Groups the four encrypted strings of one payload, with no JSON key annotations.
 */
package org.callavia.phoneos.wallet.vault

data class EncryptedPayload(
    val encryptedSessionKey: String,
    val ciphertext: String,
    val iv: String,
    val authTag: String,
)
