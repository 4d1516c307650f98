/*
 * Holds a binding challenge, its nonce and expiry; every field has a default value.
 */
package org.callavia.phoneos.exchange.model

data class BindChallengeResponse(
    val challenge: String = "",
    val nonce: String = "",
    val expireAt: Long = 0L,
)
