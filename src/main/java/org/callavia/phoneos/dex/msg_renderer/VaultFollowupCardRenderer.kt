/*
 * Renders a vault follow-up chat message as a Compose card with a header, a KPI row and a
 * subscribe button. The dark flag picks the colour palette, and payload.humanId looks up the
 * avatar colour in ProbeDexMockData. The payload supplies the APY, AUM, follower count and lock
 * time. formatLockCountdown turns the lock time into a countdown by reading the clock. The card
 * keeps no state of its own, so the button only reports the requested subscription state through
 * onToggleSubscribe.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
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
import org.callavia.phoneos.dex.data.ProbeDexMockData
import org.callavia.phoneos.dex.theme.ProbeDexTokens

// 卡片: 顶部 avatar + vault 名 + 30d APY 大字; 中部 KPI 行 (AUM / 跟单 / 解锁倒计时);
// 底部跟单按钮, 点击后把切换后的订阅状态交给 onToggleSubscribe.
@Composable
fun VaultFollowupCardRenderer(
    payload: DexMessagePayload.VaultFollowup,
    dark: Boolean = true,
    onToggleSubscribe: (Boolean) -> Unit = {},
) {
    // In dark mode the border and secondary text use translucent white, so they blend with the
    // soft dark background; light mode uses the theme tokens.
    val cardBg = if (dark) ProbeDexTokens.bgDarkSoft else ProbeDexTokens.bgLight
    val border = if (dark) Color.White.copy(alpha = 0.08f) else ProbeDexTokens.divider
    val ink = if (dark) Color.White else ProbeDexTokens.ink
    val inkSub = if (dark) Color.White.copy(alpha = 0.55f) else ProbeDexTokens.inkSub

    // humanById can return null, in which case the avatar falls back to the orange token.
    val human = ProbeDexMockData.humanById(payload.humanId)
    val avatarColor = human?.color ?: ProbeDexTokens.orange

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 320.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(cardBg)
            .border(1.dp, border, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 顶部 avatar + 名字 + APY 大字
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(avatarColor),
            )
            // weight(1f) makes the name column take all the leftover width, which pushes the APY
            // column to the right edge of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = payload.vaultName,
                    color = ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = payload.humanName.toString(),
                    color = inkSub,
                    fontSize = 11.sp,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // The format string always shows a sign and one decimal, so 12.34 becomes "+12.3%"
                // and -0.5 becomes "-0.5%". Zero and above are coloured orange and negatives use
                // the loss token.
                Text(
                    text = "${"%+.1f".format(payload.apy30d)}%",
                    color = if (payload.apy30d >= 0) ProbeDexTokens.orange else ProbeDexTokens.loss,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.Monospace,
                )
                Text(text = "30d APY", color = inkSub, fontSize = 9.sp)
            }
        }

        Spacer(Modifier.height(8.dp))

        // KPI 三列: AUM / 跟单 / 解锁倒计时
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column {
                Text(text = "AUM", color = inkSub, fontSize = 10.sp)
                // AUM is shown in millions with two decimals, so 2_345_000 becomes "¥2.35M" and
                // 500_000 becomes "¥0.50M".
                Text(
                    text = "¥${"%.2f".format(payload.aum / 1_000_000.0)}M",
                    color = ink,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                )
            }
            Column {
                Text(text = "跟单", color = inkSub, fontSize = 10.sp)
                Text(
                    text = payload.followers.toString(),
                    color = ink,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                )
            }
            Column {
                Text(text = "解锁倒计时", color = inkSub, fontSize = 10.sp)
                Text(
                    text = formatLockCountdown(payload.lockUntilMs),
                    color = ProbeDexTokens.orange,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        // 跟单按钮
        val btnBg = if (payload.subscribed) Brush.verticalGradient(listOf(Color.Transparent, Color.Transparent))
        else Brush.verticalGradient(
            listOf(Color(0xFFF9A05D), Color(0xFFDD3C28)),
        )
        val btnText: Color = if (payload.subscribed) ProbeDexTokens.orange else Color.White
        // A subscribed card gets a transparent fill with an orange outline, and an unsubscribed
        // one gets the filled gradient with no outline, so the two states look like opposites.
        val borderMod = if (payload.subscribed) {
            Modifier.border(1.dp, ProbeDexTokens.orange, RoundedCornerShape(999.dp))
        } else Modifier

        // The 999dp corner radius exceeds half the 36dp height, so the button is always a full
        // pill. The border comes after clip and background, so it is drawn on top of the fill.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(btnBg)
                .then(borderMod)
                .clickable {
                    // The negated current state is sent, but the label and style do not change
                    // until the caller supplies a payload with an updated subscribed value.
                    onToggleSubscribe(!payload.subscribed)
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = if (payload.subscribed) "已跟单 · 取消" else "跟单 ${payload.humanName}",
                color = btnText,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

// 解锁倒计时文案. lock_until_ms 比 now 大 -> "Nd Hh" / "Hh Mm" / "Mm"; 已过期 -> "可撤".
private fun formatLockCountdown(lockUntilMs: Long): String {
    // The countdown is computed from the wall clock only when the card composes, and nothing here
    // triggers recomposition, so the text stays as it is until something else recomposes the card.
    val now = System.currentTimeMillis()
    val delta = lockUntilMs - now
    if (delta <= 0) return "可撤"
    // Integer division truncates each unit. For example, delta 90_061_000 ms gives sec 90061, so
    // d=1, h=3661/3600=1 and m=61/60=1, which displays as "1d 1h".
    val sec = delta / 1000
    val d = sec / 86400
    val h = (sec % 86400) / 3600
    val m = (sec % 3600) / 60
    // Only the two largest non-zero units are shown. With less than a minute left (delta from 1 to
    // 59_999 ms) the result is "0m" rather than "可撤", because delta is still positive.
    return when {
        d > 0 -> "${d}d ${h}h"
        h > 0 -> "${h}h ${m}m"
        else -> "${m}m"
    }
}
