/*
 * Holds one alert, timestamped at creation unless a time is given.
 */
package org.callavia.phoneos.agent

data class AgentAlert(
	val title: String,
	val message: String,
	val type: AlertType,
	val symbol: String? = null,
	val data: Map<String, Any>? = null,
	val timestamp: Long = System.currentTimeMillis()
)
