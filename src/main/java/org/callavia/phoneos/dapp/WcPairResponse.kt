/*
 * Result with an ok flag plus a nullable error and a nullable sessionId read from session_id.
 */
package org.callavia.phoneos.dapp

import com.google.gson.annotations.SerializedName

data class WcPairResponse(
    val ok: Boolean,
    @SerializedName("session_id") val sessionId: String? = null,
    val error: String? = null,
)
