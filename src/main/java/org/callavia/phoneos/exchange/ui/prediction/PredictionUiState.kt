/*
 * Bundles the prediction screen's state: an optional current round, the user's bets, the loading
 * and betting flags, message and error texts, and the symbol.
 */
package org.callavia.phoneos.exchange.ui.prediction

data class PredictionUiState(
    val currentRound: PredictionRoundData? = null,
    val userBets: List<PredictionBet> = emptyList(),
    val isLoading: Boolean = false,
    val isBetting: Boolean = false,
    val betMessage: String? = null,
    val error: String? = null,
    val symbol: String = "TCO/SHKD"
)
