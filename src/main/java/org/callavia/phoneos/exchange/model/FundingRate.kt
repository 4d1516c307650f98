/*
 * Carries a symbol's funding rate and next funding time; all fields default.
 */
package org.callavia.phoneos.exchange.model

data class FundingRate(
    val symbol: String = "",
    val fundingRate: Double = 0.0,
    val nextFundingTime: Long = 0L
)
