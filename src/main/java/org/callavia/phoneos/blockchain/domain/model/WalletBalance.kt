/*
 * Carries a wallet address with its balance as both an integer wei amount and a decimal PROBE
 * amount, plus pending rewards, and formats the decimal amounts for display.
 */
package org.callavia.phoneos.blockchain.domain.model

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

/**
 * Wallet balance information for PROBE token
 */
data class WalletBalance(
    val address: String,
    val balanceWei: BigInteger,
    val balanceProbe: BigDecimal,
    val pendingRewards: BigDecimal
) {
    /**
     * Rounds half up to four decimals and pads shorter values, so 1.23455 shows as 1.2346 PROBE.
     */
    val formattedBalance: String
        get() = "${balanceProbe.setScale(4, RoundingMode.HALF_UP)} PROBE"

    val formattedRewards: String
        get() = "${pendingRewards.setScale(4, RoundingMode.HALF_UP)} PROBE"
}
