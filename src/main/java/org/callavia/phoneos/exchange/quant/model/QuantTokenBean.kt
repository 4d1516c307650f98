/*
 * Holds one Gson-mapped record of a user's quant API token, its status, permissions and strategy
 * quota; JSON fields that are absent keep their defaults.
 */
package org.callavia.phoneos.exchange.quant.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class QuantTokenBean(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("userId") val userId: Long = 0,
    @SerializedName("apiToken") val apiToken: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("permissions") val permissions: String? = null,
    @SerializedName("quantStrategyQuota") val quantStrategyQuota: Int = 0,
    @SerializedName("createdAt") val createdAt: String? = null
) : Serializable {
    /**
     * False for both a null and an empty apiToken, so callers need no separate null check.
     */
    val hasToken: Boolean get() = !apiToken.isNullOrEmpty()
}
