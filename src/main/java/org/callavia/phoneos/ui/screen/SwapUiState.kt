/*
 * Holds an immutable snapshot of a token swap form: the chosen tokens and their option lists, the
 * typed amount and formatted display strings, route and fee details, and status flags with
 * optional error and toast messages.
 */
package org.callavia.phoneos.ui.screen

/**
 * Every field has a default, so SwapUiState() alone is a valid starting state, and copy() can
 * derive new states with selected fields changed.
 */
data class SwapUiState(
    val fromToken: SwapTokenView? = null,
    val toToken: SwapTokenView? = null,
    val fromTokenList: List<SwapTokenView> = emptyList(),
    val toTokenList: List<SwapTokenView> = emptyList(),

    val fromAmountInput: String = "",
    val toAmountDisplay: String = "",
    val fromBalanceDisplay: String = "",
    val toBalanceDisplay: String = "",
    val fromFiatDisplay: String = "",
    val rateDisplay: String = "",

    val alternativeRouteCount: Int = 0,
    val routeView: SwapRouteView? = null,
    val etaSeconds: Int = 22,
    val serviceFeeDisplay: String = "—",
    val gasDisplay: String = "—",
    val slippagePct: Double = 0.5,

    val canSwap: Boolean = false,
    val errorMessage: String? = null,
    val isSwapping: Boolean = false,
    val isQuoting: Boolean = false,

    val toastMessage: String? = null,
)
