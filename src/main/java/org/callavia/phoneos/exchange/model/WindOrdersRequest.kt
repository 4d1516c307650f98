/*
 * Order-list query: page 1 of 20 by default, with an optional status filter.
 */
package org.callavia.phoneos.exchange.model

data class WindOrdersRequest(
    val pageNum: Int = 1,
    val pageSize: Int = 20,
    val status: String? = null
)
