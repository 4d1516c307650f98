/*
 * Reads the JSON result of a delete, which holds only a deleted flag.
 */
package org.callavia.phoneos.wallet.vault

import com.google.gson.annotations.SerializedName

data class DeleteResponse(
    @SerializedName("deleted") val deleted: Boolean,
)
