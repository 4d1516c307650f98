/*
 * Draws a digital human's avatar as layers stacked in one Box, each painted over the ones before:
 * a gradient fill tinted by the human's color, a radial glow, a gradient circle standing in for
 * the figure, then an online dot or OFFLINE tag in the top-right corner. The shape string picks
 * the outline: "card" gives a rounded card taller than it is wide, with a name and AUM strip at
 * the bottom. Any other value gives a plain circle of the given size, with no strip.
 */
package org.callavia.phoneos.dex.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.dex.data.DigitalHumanBroker
import org.callavia.phoneos.dex.theme.ProbeDexTokens

/**
 * 数字人形象组件
 * card 模式: 名片形象 (渐变背景+在线状态+底部信息条)
 * 其他模式: 圆形形象
 */
@Composable
fun DigitalHumanAvatar(
    human: DigitalHumanBroker,
    size: Dp = 160.dp,
    shape: String = "card",
    modifier: Modifier = Modifier
) {
    val w = size
    // Card height keeps a 160:220 ratio to the width; for example, the default size of 160.dp
    // gives 220.dp tall, and 100.dp gives 137.5.dp.
    val h = if (shape == "card") size * 220f / 160f else size
    // Fades from the human's own color at 80% alpha at the top to the dark background at the
    // bottom.
    val bgGradient = Brush.verticalGradient(
        colors = listOf(human.color.copy(alpha = 0.8f), ProbeDexTokens.bgDark)
    )

    // The clip comes before the background, so the gradient and every child are cut to the rounded
    // or circular outline.
    Box(
        modifier = modifier.size(w, h)
            .clip(if (shape == "card") RoundedCornerShape(18.dp) else CircleShape)
            .background(bgGradient),
        contentAlignment = Alignment.TopStart
    ) {
        // 背景装饰光晕
        Box(
            modifier = Modifier.fillMaxSize().background(
                Brush.radialGradient(
                    colors = listOf(ProbeDexTokens.profit.copy(alpha = 0.12f), Color.Transparent, ProbeDexTokens.loss.copy(alpha = 0.1f)),
                    center = Offset(40f, 60f), radius = 200f
                )
            )
        )
        // 形象主体 (用渐变圆形模拟)
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = h * 0.12f)
                .size(w * 0.6f, h * 0.45f)
                .clip(CircleShape)
                .background(ProbeDexTokens.flameGradient)
        )
        // 在线状态灯
        if (human.online) {
            // An online human gets a 10.dp dot inset 8.dp from the top-right corner.
            Box(
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                    .size(10.dp).clip(CircleShape).background(ProbeDexTokens.profit)
            )
        } else {
            // An offline human gets a small semi-transparent label in the same corner instead of
            // the dot.
            Text(
                "OFFLINE", modifier = Modifier.align(Alignment.TopEnd).padding(6.dp)
                    .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                color = Color.White.copy(alpha = 0.7f), fontSize = 8.sp, fontWeight = FontWeight.Bold
            )
        }
        // 底部信息条 (card模式)
        if (shape == "card") {
            // The strip's gradient spans a fixed 200 px rather than the strip's own height, so a
            // shorter strip ends before it reaches 70% black.
            Column(
                modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f)), startY = 0f, endY = 200f))
                    .padding(8.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                Text(human.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // AUM is divided by one million and shown with one decimal in the default locale;
                // for example, an aum of 12,345,678 gives ¥12.3M.
                Text(human.tag + " · AUM ¥" + "%.1f".format(human.aum / 1e6) + "M", color = Color.White.copy(alpha = 0.85f), fontSize = 9.sp)
            }
        }
    }
}
