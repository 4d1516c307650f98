/*
 * Request body: a symbol plus investment amount, serialized as investment_amount.
 */
package org.callavia.phoneos.exchange.model

import com.google.gson.annotations.SerializedName

data class SmartModeRequest(
    val symbol: String,
    @SerializedName("investment_amount") val investmentAmount: Double,
)
