/*
 * Immutable state for an asset detail screen; the defaults describe an empty, idle asset with a
 * zero balance.
 */
package org.callavia.phoneos.wallet

/**
 * Balance, value and change fields hold preformatted text, while sparkline7d holds the raw
 * numbers.
 */
data class AssetDetailUiState(
    val symbol: String = "",
    val name: String = "",
    val displayBalance: String = "0.00",
    val usdValue: String = "0.00",
    val change24hLabel: String = "+0.00%",
    val changePositive: Boolean = true,
    val sparkline7d: List<Double> = emptyList(),
    val timeWindow: String = "1w",
    val chains: List<ChainBreakdown> = emptyList(),
    val activity: List<TokenActivity> = emptyList(),
    val bookmarked: Boolean = false,
    val loading: Boolean = false,
)
