/*
 * Carries one secret backup upload: the secret type plus its encrypted session key, ciphertext, IV
 * and auth tag, all as JSON strings.
 */
package org.callavia.phoneos.wallet.vault

import com.google.gson.annotations.SerializedName

data class BackupRequest(
    @SerializedName("secretType") val secretType: String,
    @SerializedName("encryptedSessionKey") val encryptedSessionKey: String,
    @SerializedName("ciphertext") val ciphertext: String,
    @SerializedName("iv") val iv: String,
    @SerializedName("authTag") val authTag: String,
)
