/*
 * Withdrawal request; coin, amount, address and password are required, while chain, memo and
 * remark are optional.
 */
package org.callavia.phoneos.exchange.model

data class WithdrawRequest(
    val coinName: String,
    val amount: Double,
    val address: String,
    val chainType: String? = null,
    val memo: String? = null,
    val password: String,
    val remark: String? = null,
)
