/*
 * Builds onboarding pieces: a mapper from a network failure to a user-facing message, and two
 * Compose illustrations. friendlyError tests the throwable's message against substrings in a fixed
 * order. IdentityIllus stacks an orbit Canvas, an emblem and a monospace caption in one centered
 * Box, with later children painting over earlier ones. WalletIllus rings chain tokens around a 100
 * dp orbit and draws a shield in the middle via drawShield.
 */
package org.callavia.phoneos.ui.screen.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme
import kotlin.math.cos
import kotlin.math.sin

/**
 * Branches are tried top to bottom and the first match wins, so a message containing both
 * "Timeout" and "HTTP 404" gets the not-deployed text. A null throwable and a throwable with a
 * null message both fall into the first branch.
 */
private fun friendlyError(t: Throwable?): String {
    val msg = t?.message
    return when {
        msg == null -> "联网异常，请检查网络后再试"
        msg.contains("Not Found", ignoreCase = true) || msg.contains("HTTP 404") ->
            "PulseMesh 门户接口未部署，请联系管理员"
        msg.contains("Timeout", ignoreCase = true) ->
            "联网超时，请稍后重试"
        msg.contains("Unable to resolve host", ignoreCase = true) ||
        msg.contains("UnresolvedAddress", ignoreCase = true) ->
            "无法连接门户，请检查网络"
        msg.contains("401") || msg.contains("Unauthorized") ->
            "身份验证失败，请重新生成身份"
        else -> "联网异常：$msg"
    }
}

@Composable
private fun IdentityIllus() {
    Box(
        modifier = Modifier.size(240.dp),
        contentAlignment = Alignment.Center,
    ) {
        val orange = CallaViaTheme.ex.orange
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The orbit radius is 35% of the canvas's shorter side, so for a 240 dp square it is
            // 84 dp.
            val r = size.minDimension * 0.35f
            drawDashedOrbit(r, 0.5f, orange)
        }
        PulseEmblem(modifier = Modifier.size(160.dp), size = 60.dp)
        Text(
            stringResource(R.string.onb_uid_seed),
            color = OnbPalette.chainSeed,
            fontSize = ExchangeStyle.Type.captionSmall,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 6.dp),
        )
    }
}

@Composable
private fun WalletIllus() {
    val radius = 100.dp
    val tokenSize = 34.dp
    Box(modifier = Modifier.size(248.dp), contentAlignment = Alignment.Center) {
        val orange = CallaViaTheme.ex.orange
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawDashedOrbit(radius.toPx(), 1f, orange)
        }
        // Chain tokens spaced 40° apart on the orbit, starting at the top
        OnbPalette.chains.forEachIndexed { i, (label, color) ->
            val angle = Math.toRadians((i * 40.0) - 90.0)
            // The offsets are relative to the Box center. With i = 0 the angle is -90°, giving (0,
            // -100) dp, which is straight up because screen y grows downward. With i = 1 the angle
            // is -50°, giving about (64, -77) dp.
            ChainToken(label, color, tokenSize, (radius.value * cos(angle)).dp, (radius.value * sin(angle)).dp)
        }
        Canvas(modifier = Modifier.size(88.dp, 100.dp)) { drawShield() }
    }
}

/**
 * The outline runs from the top center down the right edge. It curves to the bottom center point,
 * then mirrors up the left side. Edges sit 1 px inside the canvas bounds.
 */
private fun DrawScope.drawShield() {
    val w = size.width; val h = size.height
    val path = Path().apply {
        moveTo(w / 2, 1f); lineTo(w - 1f, h * 0.22f)
        lineTo(w - 1f, h * 0.48f)
        quadraticTo(w - 1f, h - 1f, w / 2, h - 1f)
        quadraticTo(1f, h - 1f, 1f, h * 0.48f)
        lineTo(1f, h * 0.22f); close()
    }
    // The translucent fill is drawn first, so the 2.4 px outline stays on top of it.
    drawPath(path, OnbPalette.tealMint.copy(alpha = 0.16f))
    drawPath(path, OnbPalette.tealMint, style = Stroke(2.4f))
}
