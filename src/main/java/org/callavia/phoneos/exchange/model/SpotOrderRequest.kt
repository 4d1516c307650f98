/*
 * Holds the fields that describe one spot order sent from the app.
 */
package org.callavia.phoneos.exchange.model

data class SpotOrderRequest(
    val symbol: String,
    val type: String,
    val side: String,
    val price: Double? = null,
    val amount: Double,
    val source: String = "app"
)
