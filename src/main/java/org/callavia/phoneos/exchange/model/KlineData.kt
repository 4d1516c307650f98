package org.callavia.phoneos.exchange.model

/** K线数据 */
data class KlineData(
    val time: Long,
    val open: Double,
    val high: Double,
    val low: Double,
    val close: Double,
    val volume: Double
)
