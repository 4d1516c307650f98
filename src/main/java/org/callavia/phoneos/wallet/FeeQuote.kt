/*
 * Holds a chain's fee tiers and a recommended tier, defaulting to STANDARD.
 */
package org.callavia.phoneos.wallet

data class FeeQuote(
    val chain: String,
    val tiers: List<FeeTier>,
    val recommended: FeeTier.Tier = FeeTier.Tier.STANDARD,
)
