/*
 * Describes a strategy, either a catalogue entry or a running instance built from the status
 * reply. Its status and riskLevel are plain strings.
 */
package org.callavia.phoneos.exchange.ui.quant

data class QuantStrategy(
    val id: String = "",
    val name: String = "",
    val nameZh: String = "",
    val description: String = "",
    val descriptionZh: String = "",
    val status: String = "stopped",
    val pnl: Double = 0.0,
    val tradeCount: Int = 0,
    val riskLevel: String = "medium",
    val symbol: String = "",
    val strategyType: String = "",
)
