package org.callavia.phoneos.wallet

import androidx.compose.ui.graphics.Color

/**
 * Only pct is numeric here; balance is display text and cannot be summed directly.
 */
data class ChainBreakdown(
    val chainSlug: String,
    val chainName: String,
    val symbol: String,
    val balance: String,
    val pct: Double,
    val color: Color,
)
