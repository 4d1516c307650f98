/*
 * Fixed categories an AgentAlert carries in its type field.
 */
package org.callavia.phoneos.agent

enum class AlertType {
	PRICE_TARGET,
	STOP_LOSS_WARNING,
	STRATEGY_TRIGGERED,
	VOLUME_ANOMALY,
	LARGE_TRADE,
	POSITION_LIQUIDATION_RISK
}
