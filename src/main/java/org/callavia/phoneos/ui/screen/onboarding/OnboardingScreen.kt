/*
 * Runs a Compose onboarding flow: a timed splash, then a horizontal pager of illustrated pages
 * whose last page holds the button that calls the caller's finish callback. A single remembered
 * flag in the screen decides which of the two is shown, and an effect clears that flag once. The
 * pager builds one scaffold per entry of the page list, and its skip button only scrolls to the
 * last page; it never finishes the flow itself. The illustrations are drawn on Canvas from fixed
 * design coordinates scaled to the canvas size, and they share small drawing helpers and
 * infinitely repeating transitions for the expanding rings.
 */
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
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import kotlinx.coroutines.launch
import org.callavia.phoneos.ui.theme.ExchangeStyle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontFamily
import kotlin.math.cos
import kotlin.math.sin
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size

/**
 * List order is pager order, and the last entry is the page that gets the finish button; each
 * illustration is a composable lambda called inside the page scaffold, so adding or removing an
 * entry changes the page count, the dots and the skip target with no other edits.
 */
private val ONB_PAGES = listOf(
    OnbPage(R.string.onb_p1_head, R.string.onb_p1_sub, illustration = { IdentityIllus() }),
    OnbPage(R.string.onb_p2_head, R.string.onb_p2_sub, illustration = { WalletIllus() }),
    OnbPage(R.string.onb_p3_head, R.string.onb_p3_sub, illustration = { TradingIllus() }),
    OnbPage(R.string.onb_p4_head, R.string.onb_p4_sub, illustration = { FinaleIllus() }),
)

/**
 * Entry point: the finish callback is passed down unchanged to the pager, so the caller decides
 * what happens when onboarding ends.
 */
@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    var showSplash by remember { mutableStateOf(true) }

    // 1.5s splash, then switch to pager
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect starts once when the screen enters composition and does not
        // restart on recomposition; if the screen leaves composition first, the coroutine is
        // cancelled, the remembered flag is discarded, and re-entering shows the splash for a
        // fresh 1500 ms.
        delay(1500)
        showSplash = false
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CallaViaTheme.ex.card),
        contentAlignment = Alignment.TopStart,
    ) {
        // The swap is a plain branch with no transition, so the splash is removed from composition
        // the moment the flag flips.
        if (showSplash) {
            SplashContent()
        } else {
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
        // In tool previews the canvas and overlay are skipped, and return@Box leaves the lambda,
        // so only this single text is rendered.
        if (LocalInspectionMode.current) {
            // Plain fallback for previews
            Text(
                stringResource(R.string.onb_splash_title_a),
                fontSize = 56.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-2).sp,
                color = CallaViaTheme.colors.navy,
            )
            return@Box
        }
        // The canvas is laid out at 1080 dp and centred by the Box; graphicsLayer scales only the
        // drawn output by 0.8 about its centre and does not change the layout size. The radii and
        // offsets below are raw pixels, not dp.
        Canvas(
            modifier = Modifier
                .size(1080.dp)
                .graphicsLayer {
                    scaleX = 0.8f
                    scaleY = 0.8f
                }
        ) {
            val cx = size.width / 2
            val cy = size.height / 2

            // Faint concentric rings
            for (i in 0..3) {
                // Worked values: i = 0 gives radius 120 at alpha 0.12, and i = 3 gives radius 360
                // at alpha 0.12 − 0.054 = 0.066, so the outer rings are both larger and fainter.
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
            // Each node is a small 6 px dot at alpha 0.4 with a wider 16 px halo at alpha 0.12
            // drawn over it.
            for (p in nodePos) {
                drawCircle(ac.copy(alpha = 0.4f), 6f, p)
                drawCircle(ac.copy(alpha = 0.12f), 16f, p)
            }

            // Sentinel node — hollow
            drawCircle(ac.copy(alpha = 0.85f), 10f, Offset(cx, cy), style = Stroke(2f))
            // The centre is drawn in three layers, a stroked ring, a solid core and a translucent
            // halo; later draws cover earlier ones, so changing the order changes how the centre
            // looks.
            drawCircle(ac, 3f, Offset(cx, cy))
            drawCircle(ac.copy(alpha = 0.22f), 18f, Offset(cx, cy))

            // Port glow splash
            drawCircle(ports.copy(alpha = 0.28f), 220f, Offset(cx - 320f, cy + 140f))
        }

        // The text is declared after the Canvas, so it draws on top; it is centred and then
        // shifted 10 dp down.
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

// ═══════════════════════════════════════════════════════════
// 스텝 Pager
//
// HorizontalPager 로 스냅 캐러셀. 페이지 간 전환은 수평 슬라이드.
// 상단 오른쪽 "스킵" 버튼은 마지막 페이지 전까지 표시.
// ═══════════════════════════════════════════════════════════

@Composable
private fun OnboardingPager(
    onFinish: () -> Unit,
) {
    // The page count is read from the list, so the pager, dots, isLast and skip target all follow
    // its size.
    val pages     = ONB_PAGES
    val pageCount = pages.size
    // pageCount is passed as a lambda, which the pager state reads when it needs the count rather
    // than taking a fixed value.
    val pagerState = androidx.compose.foundation.pager.rememberPagerState(
        pageCount = { pageCount },
    )
    // The click handler cannot suspend, so this composition-scoped scope launches the animated
    // scroll; leaving composition cancels it.
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    Box(Modifier.fillMaxSize()) {
        // ── Pager + 페이지 콘텐츠 ──
        androidx.compose.foundation.pager.HorizontalPager(
            state    = pagerState,
            modifier = Modifier.fillMaxSize(),
        ) { pageIdx ->
            val page = pages[pageIdx]
            // isLast is true only for the final index, and only then does the scaffold show the
            // button wired to onFinish; no other shown path calls it.
            PageScaffold(
                page       = page,
                index      = pageIdx,
                pageCount  = pageCount,
                isLast     = pageIdx == pageCount - 1,
                onCta      = onFinish,
            )
        }

        // ── 우상단 스킵 버튼 ──
        if (pagerState.currentPage < pageCount - 1) {
            // Shown while currentPage is before the last index; currentPage follows the settled or
            // nearest page, so the button disappears once the last page is reached. In the
            // modifier chain, clip, border and background come before clickable and the final
            // padding, so the touch area and ripple cover the padded pill.
            Text(
                text = stringResource(R.string.onb_skip),
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.bodySmall,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 18.dp, end = 18.dp)
                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(50))
                    .border(
                        0.5.dp,
                        CallaViaTheme.ex.cardBorder,
                        androidx.compose.foundation.shape.RoundedCornerShape(50),
                    )
                    .background(CallaViaTheme.ex.bg.copy(alpha = 0.7f))
                    .clickable {
                        // 마지막 페이지로 이동
                        scope.launch { pagerState.animateScrollToPage(pageCount - 1) }
                    }
                    .padding(horizontal = 12.dp, vertical = 5.dp),
            )
        }

    }
}


/**
 * Lays out one page top to bottom: a 50 dp top gap, the illustration filling all leftover height
 * through weight(1f), then the heading and body text, then the dots and either the finish button
 * or an empty block.
 */
@Composable
private fun PageScaffold(
    page: OnbPage,
    index: Int,
    pageCount: Int,
    isLast: Boolean,
    onCta: () -> Unit,
) {
    // The gradient stops are fractions of the height: the top 52 % stays the card colour, and it
    // then blends to the warm colour at the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    0.52f to CallaViaTheme.ex.card,
                    1.0f to OnbPalette.warm,
                ),
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(50.dp))
        Box(
            Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center,
        ) { page.illustration() }
        Column(Modifier.padding(horizontal = 30.dp)) {
            Text(
                stringResource(page.headRes),
                color = CallaViaTheme.ex.textPrimary,
                fontSize = 23.sp,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = 30.sp,
            )
            Spacer(Modifier.height(14.dp))
            Text(
                stringResource(page.subRes),
                color = CallaViaTheme.ex.textSecondary,
                fontSize = 13.5.sp,
                lineHeight = 22.sp,
            )
        }
        Column(
            modifier = Modifier.padding(start = 30.dp, top = 22.dp, end = 30.dp, bottom = 36.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            DotsIndicator(index, pageCount)
            // The 50 dp spacer matches the finish button's 50 dp height, so the text and dots sit
            // at the same height on every page and do not jump when the last page adds the button.
            if (isLast) CtaButton(onCta) else Spacer(Modifier.height(50.dp))
        }
    }
}


/**
 * Draws three expanding rings behind a round gradient core of the given size. Each tween's delay
 * is part of every repeat, so the rings have periods of 3000, 4000 and 5000 ms and sit at progress
 * 0 while delayed, rather than keeping a fixed stagger.
 */
@Composable
private fun PulseEmblem(modifier: Modifier = Modifier, size: Dp) {
    val transition = rememberInfiniteTransition(label = "pulse")
    val p0 by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(3000, 0, LinearEasing),    RepeatMode.Restart), label = "p0")
    val p1 by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(3000, 1000, LinearEasing), RepeatMode.Restart), label = "p1")
    val p2 by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(3000, 2000, LinearEasing), RepeatMode.Restart), label = "p2")
    val orange = CallaViaTheme.ex.orange
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            listOf(p0, p1, p2).forEach { p ->
                drawRipple(p, orange)
            }
        }
        // RoundedCornerShape(50) is 50 percent corners, which turns the square core into a circle.
        Box(modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(50))
            .background(Brush.radialGradient(listOf(Color(0xFFFFC79C), CallaViaTheme.ex.orange, OnbPalette.orangeDeep))))
    }
}

// Draws one expanding ring for animation progress p; it grows and fades out as p goes to 1.
private fun DrawScope.drawRipple(p: Float, color: Color) {
    // Worked example: base is 20 % of the smaller side. At p = 0, scale 0.7 gives radius 0.14·min
    // at alpha 0.5; at p = 0.5, scale 2.65 gives 0.53·min at alpha 0.25; at p = 1, scale 4.6 gives
    // 0.92·min at alpha 0. Past about p = 0.385 the ring is wider than the canvas, and Canvas does
    // not clip it.
    val base = size.minDimension * 0.20f
    val scale = 3.9f * p + 0.7f
    val radius = base * scale
    val alpha = (1f - p) * 0.50f
    // p runs from 0 to 1, so alpha reaches 0 only at p = 1, where drawing is skipped because the
    // ring would be invisible.
    if (alpha <= 0f) return
    drawCircleStroke(radius, alpha, color)
}

private fun DrawScope.drawCircleStroke(radius: Float, alpha: Float, color: Color) {
    // center is the DrawScope centre, so every ring shares the canvas midpoint; the 2 dp stroke is
    // converted to pixels at the current density.
    drawCircle(color = color.copy(alpha = alpha), radius = radius, center = center, style = Stroke(width = 2.dp.toPx()))
}


/**
 * The active dot widens to a 22 dp pill and the others stay 7 dp circles. For 4 pages at index 1
 * the row is 7 + 22 + 7 + 7 plus three 7 dp gaps, 64 dp in total.
 */
@Composable
private fun DotsIndicator(index: Int, count: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
        repeat(count) { i ->
            val active = i == index
            Box(
                Modifier
                    .height(7.dp)
                    .width(if (active) 22.dp else 7.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (active) CallaViaTheme.ex.orange else OnbPalette.dotIdle),
            )
        }
    }
}

/**
 * A corner radius of 25 dp on a 50 dp height gives fully rounded ends; clip comes before
 * background and clickable, so the fill and the press ripple both stay inside that shape.
 */
@Composable
private fun CtaButton(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(25.dp))
            .background(
                Brush.verticalGradient(
                    listOf(OnbPalette.orangeLight, CallaViaTheme.ex.orange),
                ),
            )
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.onb_cta_enter), color = Color.White, fontSize = ExchangeStyle.Type.titleSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        Text("→", color = Color.White, fontSize = 18.sp)
    }

}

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

/**
 * In a 240 dp box the orbit radius is 0.35 × 240 = 84 dp, and the orbit alpha argument of 0.5
 * becomes 0.17 after drawDashedOrbit's 0.34 factor. The 160 dp ripple emblem with a 60 dp core
 * sits centred over it, with a monospace caption pinned to the bottom.
 */
@Composable
private fun IdentityIllus() {
    Box(
        modifier = Modifier.size(240.dp),
        contentAlignment = Alignment.Center,
    ) {
        val orange = CallaViaTheme.ex.orange
        Canvas(modifier = Modifier.fillMaxSize()) {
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
    // Tokens are offset from the centre, because the Box centres each child before offset moves
    // it. Index i sits at angle i·40° − 90°; i = 0 gives cos 0 and sin −1, so its offset is (0,
    // −100 dp), straight above the centre, and later indices step clockwise.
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
            // radius.value is the raw dp number, so cos and sin of the radian angle give dp
            // offsets directly; the same 100 dp radius is used for the orbit drawn above.
            ChainToken(label, color, tokenSize, (radius.value * cos(angle)).dp, (radius.value * sin(angle)).dp)
        }
        // The 88×100 dp canvas matches the shield's design space, so one design unit equals one
        // dp.
        Canvas(modifier = Modifier.size(88.dp, 100.dp)) { drawShield() }
    }
}


/** Blockchain token at a given position. */
@Composable
private fun ChainToken(label: String, color: Color, size: Dp, offsetX: Dp, offsetY: Dp) {
    Box(
        modifier = Modifier
            .offset(x = offsetX, y = offsetY)
            .size(size)
            .clip(RoundedCornerShape(12.dp))
            .border(2.dp, Color.White, RoundedCornerShape(12.dp))
            .background(Brush.linearGradient(listOf(color, color.copy(alpha = 0.8f)))),
        contentAlignment = Alignment.Center,
    ) {
        // Labels longer than two characters drop to 9 sp so they fit the 34 dp token.
        Text(label, color = Color.White, fontSize = if (label.length > 2) 9.sp else 11.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * The caller's alpha is scaled by 0.34, so the orbit is always fainter than requested; the dashes
 * are 8 px on and 8 px off in raw pixels.
 */
private fun DrawScope.drawDashedOrbit(radius: Float, alpha: Float, color: Color) {
    drawCircle(
        color = color.copy(alpha = alpha * 0.34f), radius = radius, center = center,
        style = Stroke(width = 1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f))),
    )
}

/** Shield drawn in an 88×100 coordinate space, scaled to the canvas size. */
private fun DrawScope.drawShield() {
    // Separate x and y scales let a non-proportional canvas stretch the shape. The outline runs
    // from the apex (44, 4) down the right side, curves to the bottom point (44, 96) and mirrors
    // back up the left, so it is symmetric about x = 44.
    val sx = size.width / 88f
    val sy = size.height / 100f
    fun px(x: Float) = x * sx
    fun py(y: Float) = y * sy
    val body = Path().apply {
        moveTo(px(44f), py(4f)); lineTo(px(80f), py(18f)); lineTo(px(80f), py(50f))
        cubicTo(px(80f), py(74f), px(62f), py(90f), px(44f), py(96f))
        cubicTo(px(26f), py(90f), px(8f), py(74f), px(8f), py(50f))
        lineTo(px(8f), py(18f)); close()
    }
    // Fill first, then the translucent white outline, then the check, so each later layer draws
    // over the earlier ones.
    drawPath(body, brush = Brush.verticalGradient(listOf(OnbPalette.orangeLight, Color(0xFFEC7A33))))
    drawPath(body, color = Color.White.copy(alpha = 0.5f), style = Stroke(width = 1.5.dp.toPx()))
    // The check is an open path from (31, 50) down to (40, 59) and up to (57, 40); a round-capped
    // stroke makes its ends and the corner look smooth.
    val check = Path().apply {
        moveTo(px(31f), py(50f)); lineTo(px(40f), py(59f)); lineTo(px(57f), py(40f))
    }
    drawPath(check, color = Color.White, style = Stroke(width = 5.dp.toPx(), cap = StrokeCap.Round))
}

// ── Illustrations ────────────────────────────────────────────────────────────

/** Waveform morphing into candlesticks, with floating chips. */
@Composable
private fun TradingIllus() {
    // Three chips are pinned to corners of the 290×230 dp box over the canvas drawing, using
    // alignment and padding rather than computed positions.
    Box(Modifier.size(290.dp, 230.dp), contentAlignment = Alignment.TopStart) {
        val orange = CallaViaTheme.ex.orange
        val green = CallaViaTheme.ex.green
        val red = CallaViaTheme.ex.red
        Canvas(Modifier.fillMaxSize()) {
            drawWaveToCandles(orange, green, red)
        }
        FloatChip("ProAI", Modifier.align(Alignment.TopStart).padding(start = 8.dp, top = 6.dp))
        FloatChip(stringResource(R.string.onb_chip_tools), Modifier.align(Alignment.TopEnd).padding(top = 30.dp, end = 6.dp))
        FloatChip(stringResource(R.string.onb_chip_voice), Modifier.align(Alignment.BottomStart).padding(start = 30.dp, bottom = 8.dp))
    }
}


@Composable
private fun FloatChip(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(CallaViaTheme.ex.card)
            .border(0.5.dp, CallaViaTheme.ex.cardBorder, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, fontSize = ExchangeStyle.Type.captionSmall, fontWeight = FontWeight.SemiBold, color = CallaViaTheme.ex.textPrimary)
    }
}

/** 波形 → 憑證蠟燭: waveform bars, a dashed connector and candlesticks, scaled from a 290-wide design. */
private fun DrawScope.drawWaveToCandles(color: Color, upColor: Color, downColor: Color) {
    // s is pixels per design unit across a 290-wide design, so in a 290 dp box it equals the
    // density. top shifts the whole drawing down by 18 design units and is already in pixels.
    val s = size.width / 290f
    val top = 18f * s
    // waveform bars
    val bars = floatArrayOf(10f, 22f, 34f, 46f, 30f, 52f, 40f, 58f, 44f, 30f, 20f)
    // Bar i has its left edge at x = 12 + 10·i and is centred on y = 100. For example, i = 7 with
    // h = 58 starts at x = 82, spans y 71 to 129 and is 4 units wide.
    bars.forEachIndexed { i, h ->
        val x = 12f + i * 10f
        drawRoundRectBar(drawWaveToCandlesPx(s, x), drawWaveToCandlesPy(s, top, 100f - h / 2f), drawWaveToCandlesPx(s, 4f) - drawWaveToCandlesPx(s, 0f), h * s, color)
    }
    // dashed transformation arrow
    val arrowPath = Path().apply {
        // The dashed curve starts just right of the last bar, at x = 122 on the bars' centre line,
        // and rises to (150, 70), where the first candle begins.
        moveTo(drawWaveToCandlesPx(s, 122f), drawWaveToCandlesPy(s, top, 100f))
        cubicTo(drawWaveToCandlesPx(s, 134f), drawWaveToCandlesPy(s, top, 100f), drawWaveToCandlesPx(s, 138f), drawWaveToCandlesPy(s, top, 70f), drawWaveToCandlesPx(s, 150f), drawWaveToCandlesPy(s, top, 70f))
    }
    drawPath(arrowPath, color.copy(alpha = 0.6f), style = Stroke(width = 2f * s, pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f * s, 3f * s))))
    // candlesticks — [x, top, height, up]
    val cs = listOf(floatArrayOf(150f, 72f, 30f, 1f), floatArrayOf(166f, 60f, 40f, 1f), floatArrayOf(182f, 78f, 26f, 0f), floatArrayOf(198f, 50f, 46f, 1f), floatArrayOf(214f, 64f, 34f, 0f), floatArrayOf(230f, 40f, 52f, 1f), floatArrayOf(246f, 52f, 40f, 1f), floatArrayOf(262f, 34f, 30f, 1f))
    // Each row is [x, body top, body height, up flag], and only a flag equal to exactly 1 picks
    // the up colour. For the first row the body spans y 72 to 102 at x 150 to 160, and the wick at
    // x = 155 runs from 62 to 112.
    cs.forEach { cColumn ->
        val x = cColumn[0]; val ct = cColumn[1]; val ch = cColumn[2]; val isUp = cColumn[3] == 1f
        val c = if (isUp) upColor else downColor
        // The wick extends 10 units past each end of the body and is drawn first, so the body
        // covers its middle.
        drawLine(color = c, start = Offset(drawWaveToCandlesPx(s, x + 5f), drawWaveToCandlesPy(s, top, ct - 10f)), end = Offset(drawWaveToCandlesPx(s, x + 5f), drawWaveToCandlesPy(s, top, ct + ch + 10f)), strokeWidth = s * 1.5f)
        drawRoundRectBar(drawWaveToCandlesPx(s, x), drawWaveToCandlesPy(s, top, ct), drawWaveToCandlesPx(s, 10f) - drawWaveToCandlesPx(s, 0f), ch * s, c)
    }
}

/**
 * Px only scales; Py scales y and then adds top, which is already in pixels, so top must not be
 * scaled again.
 */
private fun drawWaveToCandlesPx(s: Float, x: Float): Float = x * s
private fun drawWaveToCandlesPy(s: Float, top: Float, y: Float): Float = top + y * s

/**
 * Every bar, in the waveform and the candles alike, gets the same 2 dp rounded corners whatever
 * its size.
 */
private fun DrawScope.drawRoundRectBar(left: Float, top: Float, width: Float, height: Float, color: Color) {
    drawRoundRect(color, topLeft = Offset(left, top), size = Size(width, height), cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()))
}


/**
 * Repeats the emblem's ring setup with the same 3000 ms tweens and 0, 1000 and 2000 ms delays.
 * Because each delay is part of every repeat, the rings again run on 3000, 4000 and 5000 ms
 * periods.
 */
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

        // In the 240 dp canvas the ripple base is 48 dp, so a ring grows from about 34 dp to about
        // 221 dp in radius and extends past the box.
        Canvas(Modifier.fillMaxSize()) {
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
            // The 150×120 dp canvas matches the design space used by drawSmile, so the face draws
            // at one design unit per dp.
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

    // x and y are scaled separately, but the eye radius uses only the horizontal scale, so the
    // eyes stay round even on a stretched canvas.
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
        // A quadratic curve passes halfway to its control point at its middle, so with ends at y =
        // 72 and the control at 104 the mouth's lowest point is at y = 0.25·72 + 0.5·104 + 0.25·72
        // = 88, centred at x = 75.
        quadraticBezierTo(
            px(75f),

            py(104f),

            px(102f),

            py(72f),
        )
    }
    // The stroke width of 9 units is scaled horizontally like the eye radius, and round caps
    // soften both ends of the arc.
    drawPath(
        mouth,
        color,
        style = Stroke(
            9f * s,
            cap = StrokeCap.Round,
        ),
    )
}
