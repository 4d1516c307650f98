/*
 * Holds the immutable screen state for peer-to-peer offers, defaulting to buy mode with coin OZ
 * against CNY.
 */
package org.callavia.phoneos.exchange.ui.p2p

import org.callavia.phoneos.exchange.model.P2POffer

data class P2PUiState(
    val offers: List<P2POffer> = emptyList(),
    val isBuyMode: Boolean = true,
    val selectedCoin: String = "OZ",
    val selectedFiat: String = "CNY",
    val isLoading: Boolean = false,
    val error: String? = null,
    val expandedOfferId: String? = null,
    val orderPlaced: Boolean = false
)
