/*
 * Request payload holding one string id, with data-class equality.
 */
package org.callavia.phoneos.exchange.model

data class WindOrderDetailRequest(
    val id: String
)
