/*
 * Generic message with optional event, channel and symbol, plus a payload of any type.
 */
package org.callavia.phoneos.exchange.model

data class WsMessage(
    val event: String? = null,
    val channel: String? = null,
    val symbol: String? = null,
    val data: Any? = null,
)
