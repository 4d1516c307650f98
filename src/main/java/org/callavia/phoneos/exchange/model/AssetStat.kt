/*
 * Holds asset and fiat totals, each with a CNY amount, as nullable strings.
 */
package org.callavia.phoneos.exchange.model

data class AssetStat(
    val assetTotal: String? = null,
    val assetCnyTotal: String? = null,
    val fiatTotal: String? = null,
    val fiatCnyTotal: String? = null
)
