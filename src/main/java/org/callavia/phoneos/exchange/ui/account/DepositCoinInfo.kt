/*
 * A coin's name, optional icon and the networks it accepts deposits on.
 */
package org.callavia.phoneos.exchange.ui.account

data class DepositCoinInfo(val coinName: String, val icon: String?, val chains: List<DepositChainInfo>)
