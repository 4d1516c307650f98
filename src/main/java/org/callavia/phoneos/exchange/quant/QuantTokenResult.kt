/*
 * Outcome of a quant token request: ready, KYC needed, or failed.
 */
package org.callavia.phoneos.exchange.quant

sealed class QuantTokenResult {
    object Ready : QuantTokenResult()
    object NeedKyc : QuantTokenResult()
    data class Failed(val message: String?) : QuantTokenResult()
}
