/*
 * Picks the composable for a custom chat message from its integer content type and payload
 * variant: codes 219 to 223 each go to one card renderer, 200 to 218 get a placeholder bubble
 * showing the code and fallback text, and any other case gets a grey notice. The dark flag is
 * passed to every branch, and in the two bubbles defined here it switches between dark and light
 * colours.
 */
package org.callavia.phoneos.dex.msg_renderer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.dex.theme.ProbeDexTokens

/**
 * 自定义消息分发器:
 *
 *   - ct=219 → [DexOrderCardRenderer]
 *   - ct=220 → [VaultFollowupCardRenderer]
 *   - ct=221 → [PerpPositionCardRenderer]
 *   - ct=222 → [BridgeStatusCardRenderer]
 *   - ct=223 → [BuilderRevenueCardRenderer]
 *   - ct=200..218 (AI-IM 复用): 此处先用占位气泡
 *   - else 不认识 → "不支持的消息类型 (ct=…) · 请升级 App" 灰 pill
 */
@Composable
fun DexCustomMessageDispatcher(
    contentType: Int,
    payload: DexMessagePayload? = null,
    fallbackText: String = "",
    dark: Boolean = true,
) {
    // Branches are tried top to bottom, and a card branch needs both the code and the matching
    // payload subtype; for example, ct=220 with a null or DexOrder payload matches no card, lies
    // outside 200..218, and ends in UnsupportedBubble showing "ct=220".
    when {
        // The is-check smart-casts payload, so the renderer receives the specific subtype it
        // takes.
        contentType == 219 &&
            payload is DexMessagePayload.DexOrder ->
            DexOrderCardRenderer(payload, dark)
        contentType == 220 &&
            payload is DexMessagePayload.VaultFollowup ->
            VaultFollowupCardRenderer(payload, dark)
        contentType == 221 &&
            payload is DexMessagePayload.PerpPosition ->
            PerpPositionCardRenderer(payload, dark)
        contentType == 222 &&
            payload is DexMessagePayload.BridgeStatus ->
            BridgeStatusCardRenderer(payload, dark)
        contentType == 223 &&
            payload is DexMessagePayload.BuilderRevenue ->
            BuilderRevenueCardRenderer(payload, dark)
        // The payload is ignored on this path; only fallbackText is shown.
        contentType in 200..218 -> {
            // AI-IM 复用通道当前走占位
            AIImFallbackBubble(contentType, fallbackText, dark)
        }
        else -> UnsupportedBubble(contentType, dark)
    }
}

/**
 * Builds a two-line bubble capped at 300 dp wide: a small orange monospace tag naming the code,
 * then the message text.
 */
@Composable
private fun AIImFallbackBubble(contentType: Int, text: String, dark: Boolean) {
    val tokens = ProbeDexTokens
    val bubbleBg = if (dark) tokens.bgDarkSoft else tokens.bgLight
    val ink = if (dark) androidx.compose.ui.graphics.Color.White else tokens.ink
    val sub = if (dark) androidx.compose.ui.graphics.Color.White.copy(alpha = 0.55f) else tokens.inkSub
    Column(
        modifier = Modifier
            .widthIn(max = 300.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(bubbleBg)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "AI-IM · CT $contentType",
            color = tokens.orange,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
        )
        // ifBlank also treats whitespace-only text as missing, so a text of " " shows the
        // placeholder line.
        Text(
            text.ifBlank { "AI-IM 内容占位 (mall-android AIImDispatcher 范式接入后真渲染)" },
            color = ink,
            fontSize = 13.sp,
        )
    }
}

/**
 * Draws a 1 dp outline with no fill, unlike the filled AI-IM bubble, and uses smaller 11 sp text.
 */
@Composable
private fun UnsupportedBubble(contentType: Int, dark: Boolean) {
    val tokens = ProbeDexTokens
    // In dark mode, text and border use translucent white (55% and 10% alpha) instead of token
    // colours.
    val ink = if (dark) androidx.compose.ui.graphics.Color.White.copy(alpha = 0.55f)
              else tokens.inkSub
    val divider = if (dark) androidx.compose.ui.graphics.Color.White.copy(alpha = 0.1f)
                  else tokens.divider
    Box(
        modifier = Modifier
            .widthIn(max = 300.dp)
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, divider, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            "不支持的消息类型 (ct=$contentType) · 请升级 App",
            color = ink,
            fontSize = 11.sp,
        )
    }
}
