package org.callavia.phoneos.wallet

import java.math.BigDecimal
import java.math.BigInteger

import org.web3j.protocol.Web3j
import org.web3j.protocol.core.DefaultBlockParameterName
import org.web3j.utils.Convert

/**
 * Read the chain's native-token balance for `address`, returning a
 * decimal amount in whole-token units (not wei).
 */
internal suspend fun fetchNativeBalance(
    web3: Web3j,
    address: String,
): BigDecimal {
    val result = web3.ethGetBalance(address, DefaultBlockParameterName.LATEST).send()
    val wei: BigInteger = result.balance
    // Divides by 10^18 whatever the chain's native token is. For example, 1500000000000000000 wei
    // gives 1.5.
    return Convert.fromWei(BigDecimal(wei), Convert.Unit.ETHER)
}
