package org.callavia.phoneos.exchange.model

/** Response wrapper holding the list of Wind products */
data class WindAllResponse(
    val products: List<WindProduct> = emptyList(),
)
