package org.callavia.phoneos.exchange.ui.futures

import org.callavia.phoneos.exchange.model.FuturesSymbolConfig
import java.util.Locale

// Fills an empty price field with the last traded price, using the symbol's price decimals.
internal fun updatePriceFromTicker(config: FuturesSymbolConfig, price: String, state: FuturesUiState, setPrice: (String) -> Unit) {
    // Only an empty field is filled, so a price the user typed is never overwritten, and a
    // non-positive price is never written.
    if (price.isEmpty() && state.ticker.lastPrice > 0) {
        // With 2 decimals, 27123.456 becomes "27123.46".
        setPrice("%.${config.priceDecimals}f".format(Locale.US, state.ticker.lastPrice))
    }
}
