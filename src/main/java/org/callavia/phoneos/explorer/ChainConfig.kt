package org.callavia.phoneos.explorer

/** Configuration for each blockchain the PROBE ecosystem uses. */
data class ChainConfig(
    val type: ChainType,
    val name: String,
    val symbol: String,
    val apiBaseUrl: String,
    val decimals: Int = 18
)
