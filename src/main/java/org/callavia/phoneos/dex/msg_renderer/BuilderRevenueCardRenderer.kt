/*
 * Draws one builder-revenue message card from a DexMessagePayload.BuilderRevenue. It has a pill
 * header with the period label, the builder fee as a large signed dollar figure, a row showing
 * fills, top user and shortened address, and a full-width claim button. The card holds no state:
 * every value comes from the payload, and dark only switches the text inks. Tapping the button
 * only invokes onClaim, so any claim handling lives with the caller.
 */
package org.callavia.phoneos.dex.msg_renderer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.callavia.phoneos.dex.theme.ProbeDexTokens

/**
 * Builder 收益卡 — 累计收益/Top User/领取分润.
 */
@Composable
fun BuilderRevenueCardRenderer(
    payload: DexMessagePayload.BuilderRevenue,
    dark: Boolean = true,
    onClaim: () -> Unit = {},
) {
    // Primary ink for the stat values is plain white in dark mode and the theme token otherwise,
    // while the orange gradient, badge and button look the same in both modes.
    val ink = if (dark) Color.White else ProbeDexTokens.ink
    // Secondary ink for labels, period and handle; dark mode uses white at 70% alpha rather than a
    // separate token.
    val inkSub = if (dark) Color.White.copy(alpha = 0.7f) else ProbeDexTokens.inkSub

    // The card fills the parent up to a 320dp cap. Clip comes before background so the gradient
    // follows the 16dp corners, and the border reuses the same shape so it lines up with the
    // clipped edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 320.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        ProbeDexTokens.orange.copy(alpha = 0.30f),
                        ProbeDexTokens.orangeDeep.copy(alpha = 0.18f)
                    )
                )
            )
            .border(1.dp, ProbeDexTokens.orange.copy(alpha = 0.30f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A 999dp corner radius is larger than half of this badge's height, so it always
            // renders as a full pill.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(ProbeDexTokens.orange)
                    .padding(horizontal = 8.dp, vertical = 3.dp)
            ) {
                Text(
                    "BUILDER REVENUE",
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.Monospace,
                )
            }
            // The weighted spacer takes the leftover row width, pushing the period label toward
            // the trailing edge.
            Spacer(Modifier.weight(1f))
            Text(
                payload.periodLabel,
                color = inkSub,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
            )
        }

        // This gap sits before the headline fee, which gets a literal plus and dollar sign and two
        // decimals in the default locale, so 12.5 shows as +$12.50.
        Spacer(Modifier.height(10.dp))

        // 累计收益大字
        Text(
            "+\$${"%.2f".format(payload.builderFee)}",
            color = ProbeDexTokens.orange,
            fontSize = 30.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = FontFamily.Monospace,
        )
        Text(
            "Builder Fee · ${payload.devHandle}",
            color = inkSub,
            fontSize = 11.sp,
        )

        Spacer(Modifier.height(10.dp))

        // 三段数据 row
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Each stat column sizes to its own content, so the three columns do not share equal
            // widths.
            Column {
                Text("成交笔数", color = inkSub, fontSize = 10.sp)
                Text(
                    payload.fills.toString(),
                    color = ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                )
            }
            Column {
                Text("Top User", color = inkSub, fontSize = 10.sp)
                Text(payload.topUser, color = ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            Column {
                Text("address", color = inkSub, fontSize = 10.sp)
                // The address always passes through shortHex before display, and the card never
                // prints the raw payload value.
                Text(
                    shortHex(payload.address),
                    color = ink,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        // 领取分润 CTA
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFFF9A05D), Color(0xFFDD3C28))
                    )
                )
                .clickable(onClick = onClaim),
            contentAlignment = Alignment.Center,
        ) {
            // The whole 36dp pill is clickable, not just this label, and its vertical gradient
            // uses two fixed colors rather than theme tokens.
            Text("领取分润", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
