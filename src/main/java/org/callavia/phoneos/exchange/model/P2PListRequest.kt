/*
 * Describes a paged list query whose filters default to null, page 1, size 10.
 */
package org.callavia.phoneos.exchange.model

data class P2PListRequest(
    val coinName: String? = null,
    val priceCoin: String? = null,
    val payType: Int? = null,
    val pageNum: Int = 1,
    val pageSize: Int = 10
)
