/*
 * Reads the JSON result of a backup: whether it was stored and its version number.
 */
package org.callavia.phoneos.wallet.vault

import com.google.gson.annotations.SerializedName

data class BackupResponse(
    @SerializedName("stored") val stored: Boolean,
    @SerializedName("version") val version: Int,
)
