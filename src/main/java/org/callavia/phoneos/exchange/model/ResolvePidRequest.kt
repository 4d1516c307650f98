/*
 * Wallet address plus a nonce and a signature, all three required non-null strings.
 */
package org.callavia.phoneos.exchange.model

data class ResolvePidRequest(val walletAddress: String, val nonce: String, val signature: String)
