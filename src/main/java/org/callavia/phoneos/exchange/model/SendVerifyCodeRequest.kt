/*
 * Account and account type are required; countryCode is optional and defaults to null.
 */
package org.callavia.phoneos.exchange.model

data class SendVerifyCodeRequest(
    val account: String,
    val accountType: String,
    val countryCode: String? = null
)
