package org.callavia.phoneos.ui.screen.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.CallaViaTheme

private val ONB_PAGES = listOf(
    OnbPage(R.string.onb_p1_head, R.string.onb_p1_sub, illustration = { SatelliteIllo() }),
    OnbPage(R.string.onb_p2_head, R.string.onb_p2_sub, illustration = { AlohaIllo() }),
    OnbPage(R.string.onb_p3_head, R.string.onb_p3_sub, illustration = { HandshakeIllo() }),
    OnbPage(R.string.onb_p4_head, R.string.onb_p4_sub, illustration = { ExamGraphIllo() }),
)

@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    var showSplash by remember { mutableStateOf(true) }

    // 1.5s splash, then switch to pager
    LaunchedEffect(Unit) {
        // Runs once per entry into composition. The flag uses remember, not rememberSaveable, so a
        // configuration change shows the splash again for another 1.5s.
        delay(1500)
        showSplash = false
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CallaViaTheme.ex.card),
        contentAlignment = Alignment.TopStart,
    ) {
        if (showSplash) {
            SplashContent()
        } else {
            // The pager is composed only after the splash ends, so onFinish cannot fire during the
            // splash.
            OnboardingPager(onFinish = onFinish)
        }
    }
}

// ══════════════════════════════════════════════
// Splash
// ══════════════════════════════════════════════

@Composable
private fun SplashContent() {
    val ac = MaterialTheme.colorScheme.primary
    val ports = MaterialTheme.colorScheme.secondary

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        if (LocalInspectionMode.current) {
            // Plain fallback for previews
            Text(
                stringResource(R.string.onb_splash_title_a),
                fontSize = 56.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-2).sp,
                color = CallaViaTheme.colors.navy,
            )
            // In previews, only the title text is shown; the Canvas and the overlaid text below
            // are skipped.
            return@Box
        }
        Canvas(
            modifier = Modifier
                .size(1080.dp)
                .graphicsLayer {
                    // graphicsLayer scales only the drawing, around its centre. Layout still
                    // reserves the full 1080dp square.
                    scaleX = 0.8f
                    scaleY = 0.8f
                }
        ) {
            val cx = size.width / 2
            val cy = size.height / 2

            // Faint concentric rings
            for (i in 0..3) {
                // Radii are 120, 200, 280 and 360 px, with alpha fading 0.12, 0.102, 0.084 and
                // 0.066. More rings would push alpha toward zero.
                val r = 120f + i * 80f
                drawCircle(ac.copy(alpha = 0.12f - i * 0.018f), r, Offset(cx, cy), style = Stroke(1.5f))
            }

            // Node dots faint
            val nodePos = listOf(
                Offset(cx - 260, cy + 180),
                Offset(cx + 240, cy + 200),
                Offset(cx + 120, cy - 220),
                Offset(cx - 200, cy - 120),
            )
            for (p in nodePos) {
                // The solid dot is drawn first, then a wider, fainter halo over it.
                drawCircle(ac.copy(alpha = 0.4f), 6f, p)
                drawCircle(ac.copy(alpha = 0.12f), 16f, p)
            }

            // Sentinel node — hollow
            drawCircle(ac.copy(alpha = 0.85f), 10f, Offset(cx, cy), style = Stroke(2f))
            // The filled core is drawn after the hollow ring, and the faint 18 px halo is drawn
            // over both.
            drawCircle(ac, 3f, Offset(cx, cy))
            drawCircle(ac.copy(alpha = 0.22f), 18f, Offset(cx, cy))

            // Port glow splash
            drawCircle(ports.copy(alpha = 0.28f), 220f, Offset(cx - 320f, cy + 140f))
        }

        // This text is drawn after the Canvas, so it sits on top, centred and shifted 10dp down.
        Text(
            stringResource(R.string.onb_splash_and),
            fontSize = 56.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (-2).sp,
            color = CallaViaTheme.colors.navy,
            modifier = Modifier.align(Alignment.Center).offset(y = 10.dp),
        )
    }
}
