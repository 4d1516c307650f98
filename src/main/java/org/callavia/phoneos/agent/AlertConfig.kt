/*
 * Closed set of alert rules; each subclass passes its alertId up as the shared id.
 */
package org.callavia.phoneos.agent

sealed class AlertConfig(val id: String) {
	/**
	 * The default id adds the current millisecond, unlike anomaly and strategy ids, which repeat
	 * for the same symbol or strategy.
	 */
	data class PriceAlert(
		val symbol: String,
		val targetPrice: Double,
		val direction: Direction,
		val alertId: String = "price_${symbol}_${System.currentTimeMillis()}"
	) : AlertConfig(alertId) {
		enum class Direction { ABOVE, BELOW }
	}
	
	data class AnomalyDetection(
		val symbol: String,
		val volumeThresholdMultiplier: Double = 3.0, // Alert if volume is 3x normal
		val alertId: String = "anomaly_$symbol"
	) : AlertConfig(alertId)
	
	data class StrategyTrigger(
		val strategyId: Long,
		val strategyName: String,
		val alertId: String = "strat_$strategyId"
	) : AlertConfig(alertId)
}
