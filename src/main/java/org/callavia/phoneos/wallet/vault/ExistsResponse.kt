/*
 * Reads the JSON answer to an existence check as one boolean flag.
 */
package org.callavia.phoneos.wallet.vault

import com.google.gson.annotations.SerializedName

data class ExistsResponse(
    @SerializedName("exists") val exists: Boolean,
)
