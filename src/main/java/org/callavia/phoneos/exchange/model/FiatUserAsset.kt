/*
 * Holds one coin's balance figures; every field has a default, allowing no-argument construction.
 */
package org.callavia.phoneos.exchange.model

data class FiatUserAsset(
    val coinName: String = "",
    val coinId: Int = 0,
    val balance: Double = 0.0,
    val freeze: Double = 0.0,
    val available: Double = 0.0,
    val minWithdraw: Double = 0.0
)
