package org.callavia.phoneos.exchange.model

/**
 * PID 解析挑战。
 */
data class ResolvePidChallenge(
    val nonce: String,
    val challenge: String,
    val expireAt: Long
)
