package org.callavia.phoneos.ui.screen.onboarding

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

@Composable
private fun FinaleIllus() {

    val t = rememberInfiniteTransition(
        label = "finale",
    )

    val q0 by t.animateFloat(
        0f,
        1f,
        infiniteRepeatable(
            animation = tween(
                3000,
                easing = LinearEasing,
            ),
            repeatMode = RepeatMode.Restart, // 每轮结束后跳回 0
        ),
        label = "q0",
    )

    // The 1000 ms tween delay repeats every cycle, so q1 holds at 0 for 1 s and then rises over 3
    // s, a 4 s period against q0's 3 s. The ripples therefore drift in and out of phase.
    val q1 by t.animateFloat(
        0f,
        1f,
        infiniteRepeatable(
            animation = tween(
                3000,

                1000,

                easing = LinearEasing,
            ),
            repeatMode = RepeatMode.Restart,
        ),
        label = "q1",
    )

    // Same pattern with a 2000 ms delay: a 5 s period, holding at 0 for the first 2 s.
    val q2 by t.animateFloat(
        0f,
        1f,
        infiniteRepeatable(
            animation = tween(
                3000,

                2000,

                easing = LinearEasing,
            ),
            repeatMode = RepeatMode.Restart,
        ),
        label = "q2",
    )
    val orange = CallaViaTheme.ex.orange

    Box(
        Modifier.size(240.dp),
        contentAlignment = Alignment.Center,
    ) {

        Canvas(Modifier.fillMaxSize()) {
            // Ripples are drawn in list order, so q2's ripple paints over q1's, and q1's over
            // q0's.
            listOf(
                q0,
                q1,
                q2,
            ).forEach { drawRipple(it, orange) }
        }

        // 中心笑脸

        Canvas(
            Modifier.size(
                150.dp,
                120.dp,
            ),
        ) {
            drawSmile(orange)
        }

        Text(
            stringResource(R.string.onb_brand_primary),
            Modifier
                .align(
                    Alignment.BottomCenter,
                )

                .padding(
                    bottom = 8.dp,
                ),
            color = OnbPalette.chainSeed,
            fontSize = ExchangeStyle.Type.caption,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// 极简手绘笑脸（单色线稿）
private fun DrawScope.drawSmile(color: Color) {

    // Radii and stroke width scale by width only. On a canvas not in the 150:120 ratio, circles
    // stay round while positions stretch.
    val s = size.width / 150f

    val sy = size.height / 120f

    // 按 150x120 的设计坐标缩放到实际画布
    fun px(x: Float) = x * s

    fun py(y: Float) = y * sy

    // 眼睛
    drawCircle(
        color,
        radius = 8f * s,
        center = Offset(
            px(58f),

            py(46f),
        ),
    )
    // The eyes at x58 and x92, like the mouth ends at x48 and x102, are symmetric about x75, the
    // centre of the 150-wide design.
    drawCircle(
        color,
        radius = 8f * s,
        center = Offset(
            px(92f),

            py(46f),
        ),
    )

    // 嘴：曲线笑弧
    val mouth = Path().apply {
        moveTo(
            px(48f),

            py(72f),
        )
        // The control point is at y104, so the curve's lowest point (t = 0.5) is (72 + 2·104 + 72)
        // / 4 = 88.
        quadraticBezierTo(
            px(75f),

            py(104f),

            px(102f),

            py(72f),
        )
    }
    drawPath(
        mouth,
        color,
        style = Stroke(
            9f * s,
            cap = StrokeCap.Round,
        ),
    )
}
