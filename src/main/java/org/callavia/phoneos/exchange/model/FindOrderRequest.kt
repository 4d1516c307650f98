/*
 * Query parameters with nullable filters; paging defaults to page 1, 20 per page.
 */
package org.callavia.phoneos.exchange.model

data class FindOrderRequest(
    val symbol: String? = null,
    val status: Int? = null,
    val pageNum: Int = 1,
    val pageSize: Int = 20,
    val userId: Long? = null
)
