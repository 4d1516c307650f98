/*
 * Holds the whole quant dashboard screen as one immutable snapshot. QuantDashboardViewModel
 * replaces it through copy, and investmentAmount stays raw text until startStrategy parses it.
 */
package org.callavia.phoneos.exchange.ui.quant

data class QuantDashboardState(
    val strategies: List<QuantStrategy> = emptyList(),
    val availableTypes: List<QuantStrategy> = defaultStrategyTypes(),
    val availableSymbols: List<String> = DEFAULT_SYMBOLS,
    val selectedSymbol: String = "SLI/SHKD",
    val investmentAmount: String = "100",
    val shkdAvailable: Double = 0.0,
    val isLoading: Boolean = false,
    val isStarting: Boolean = false,
    val errorMessage: String? = null,
    val warningMessage: String? = null,
    val successMessage: String? = null,
    val totalActivePnl: Double = 0.0,
)
