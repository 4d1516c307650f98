/*
 * Describes a channel subscription, with event defaulting to "sub" and optional symbol and unit.
 */
package org.callavia.phoneos.exchange.model

data class WsSubscription(
    val event: String = "sub",
    val channel: String,
    val symbol: String? = null,
    val unit: String? = null,
)
