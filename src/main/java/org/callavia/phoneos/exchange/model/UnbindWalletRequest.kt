/*
 * Holds the input for unbinding a wallet, confirmed by a verification code.
 */
package org.callavia.phoneos.exchange.model

data class UnbindWalletRequest(
    val scenario: String = "pure",
    val account: String,
    val accountType: String,
    val countryCode: String? = null,
    val verifyCode: String
)
