/*
 * One deposit network: numeric chain id, short code, full name and minimum amount.
 */
package org.callavia.phoneos.exchange.ui.account

data class DepositChainInfo(val chainId: Int, val code: String, val fullName: String, val minDeposit: Double)
