package org.callavia.phoneos.ui.screen

import java.math.BigInteger

/** 代币视图模型 */
data class SwapTokenView(
    val symbol: String,
    val chainKey: String,
    val chainDisplay: String,
    val tokenAddress: String,
    val decimals: Int,
    val balanceWei: BigInteger,
    val balanceDisplay: String,
    val fiatPerUnitUsd: Double
)
