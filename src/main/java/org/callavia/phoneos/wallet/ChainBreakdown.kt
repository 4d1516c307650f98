package org.callavia.phoneos.wallet

import androidx.compose.ui.graphics.Color

/**
 * Only pct is numeric here; amount is display text and cannot be summed directly.
 */
data class ChainBreakdown(
    val chainSlug: String,
    val chainLabel: String,
    val nativeSymbol: String,
    val amount: String,
    val pct: Double,
    val color: Color,
)
