/*
 * Holds one entry of a token's activity list, as nested in TokenDetailResponse.
 */
package org.callavia.phoneos.dapp

data class TokenActivityDto(
    val type: String,
    val direction: String,
    val counterparty: String,
    val amount: String,
    val chain: String,
    val timestamp: Long,
    val positive: Boolean,
)
