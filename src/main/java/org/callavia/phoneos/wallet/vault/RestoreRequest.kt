/*
 * JSON body naming which secret type to restore.
 */
package org.callavia.phoneos.wallet.vault

import com.google.gson.annotations.SerializedName

data class RestoreRequest(
    @SerializedName("secretType") val secretType: String,
)
