/*
 * Enumerates the six indicator options a chart component can select between.
 */
package org.callavia.phoneos.exchange.ui.components

enum class ChartIndicator {
    MA, EMA, BOLL, MACD, RSI, NONE
}
