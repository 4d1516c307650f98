/*
 * Renders a small pill showing a chain's short label beside a coloured dot, both tinted by the
 * colour that chainMeta resolves from a loosely typed identifier. ChainChip calls chainMeta once
 * for each composition. It then draws a rounded row on a 13%-alpha background, holding a 5dp dot
 * and monospace text. The mini flag only shrinks the padding and the font size.
 */
package org.callavia.phoneos.dex.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.dex.theme.ProbeDexTokens

/**
 * chainId is typed Any so that either a string key or a numeric chain id can be passed; for
 * example, 8004 and "rydberg" both give the same RYD chip.
 */
@Composable
fun ChainChip(chainId: Any, mini: Boolean = false, modifier: Modifier = Modifier) {
    val c = chainMeta(chainId)
    // A 999dp corner radius is larger than any chip height, so both ends render as full
    // semicircles.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(c.color.copy(alpha = 0.13f))
            .padding(horizontal = if (mini) 5.dp else 7.dp, vertical = if (mini) 1.dp else 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(5.dp).clip(CircleShape).background(c.color))
        Text(
            c.name,
            color = c.color,
            fontSize = (if (mini) 9 else 10).sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace
        )
    }
}

/**
 * Matching uses equals on Any, so the Int 142857 matches, but a Long 142857 or the string "142857"
 * falls to else, which shows id.toString() in the fallback inkSub colour.
 */
fun chainMeta(id: Any): ChainMeta = when (id) {
    "callavia", 142857 -> ChainMeta("PC", ProbeDexTokens.Chain.callaVia)
    "rydberg", 8004      -> ChainMeta("RYD", ProbeDexTokens.Chain.rydberg)
    "eth"                -> ChainMeta("ETH", ProbeDexTokens.Chain.eth)
    "bsc"                -> ChainMeta("BSC", ProbeDexTokens.Chain.bsc)
    "polygon"            -> ChainMeta("POLY", ProbeDexTokens.Chain.polygon)
    "base"               -> ChainMeta("BASE", ProbeDexTokens.Chain.base)
    "tron"               -> ChainMeta("TRX", ProbeDexTokens.Chain.tron)
    "btc"                -> ChainMeta("BTC", ProbeDexTokens.Chain.bitcoin)
    "solana"             -> ChainMeta("SOL", ProbeDexTokens.Chain.solana)
    else                 -> ChainMeta(id.toString(), ProbeDexTokens.inkSub)
}
