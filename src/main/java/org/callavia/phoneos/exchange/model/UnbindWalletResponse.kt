/*
 * Holds the outcome of an unbind, including whether a new wallet was bound in its place.
 */
package org.callavia.phoneos.exchange.model

data class UnbindWalletResponse(
    val code: Int = 0,
    val message: String? = null,
    val unboundWalletMasked: String? = null,
    val rebound: Boolean = false,
    val newWalletMasked: String? = null,
    val cooldownUntil: Long? = null
) {
    /**
     * Only code 1 counts as success, so the default of 0 reads as failure.
     */
    fun isSuccess(): Boolean = code == 1
}
