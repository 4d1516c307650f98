/*
 * JSON reply carrying a restored secret with its type.
 */
package org.callavia.phoneos.wallet.vault

import com.google.gson.annotations.SerializedName

data class RestoreResponse(
    @SerializedName("secretType") val secretType: String,
    @SerializedName("secret") val secret: String,
)
