/*
 * Market for one outcome with yes and no prices, each defaulting to 0.5, plus per-side stakes and
 * total volume.
 */
package org.callavia.phoneos.exchange.model

data class WorldCupMarket(
    val id: Long = 0,
    val outcomeCode: String = "",
    val outcomeLabel: String = "",
    val priceYes: Double = 0.5,
    val priceNo: Double = 0.5,
    val yesStake: Double = 0.0,
    val noStake: Double = 0.0,
    val totalVolume: Double = 0.0,
    val status: String = "open",
    val result: String? = null,
)
