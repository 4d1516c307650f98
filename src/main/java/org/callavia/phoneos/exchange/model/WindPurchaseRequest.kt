/*
 * Purchase request holding product id as text, level and password, all required.
 */
package org.callavia.phoneos.exchange.model

data class WindPurchaseRequest(
    val id: String,
    val level: String,
    val password: String
)
