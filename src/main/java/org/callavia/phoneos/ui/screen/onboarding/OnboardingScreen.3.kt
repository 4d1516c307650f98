/*
 * Renders a four-step onboarding carousel from the fixed ONB_PAGES list, where each page pairs a
 * hero canvas with an overlapping text sheet and ends in a call-to-action button. OnboardingPager
 * owns the PagerState and a coroutine scope, and hands each page its index, the page count,
 * whether it is last and a CTA action into PageScaffold. A CTA on any earlier page animates the
 * pager to the next index. The last page's CTA hands control back through onFinish. A skip chip
 * floats above the pager and jumps straight to the last page.
 */
package org.callavia.phoneos.ui.screen.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

// ═══════════════════════════════════════════════════════════
// 데이터
// ═══════════════════════════════════════════════════════════

private val ONB_PAGES = listOf(
    OnbPage(R.string.onb_1_title, R.string.onb_1_body, R.string.onb_1_eyebrow, R.string.onb_1_cta, false, true),
    OnbPage(R.string.onb_2_title, R.string.onb_2_body, R.string.onb_2_eyebrow, R.string.onb_2_cta, false, false),
    OnbPage(R.string.onb_3_title, R.string.onb_3_body, R.string.onb_3_eyebrow, R.string.onb_3_cta, false, false),
    OnbPage(R.string.onb_perms_title, R.string.onb_perms_body, R.string.onb_4_eyebrow, R.string.onb_done_cta, true, false),
)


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
    // With the four entries in ONB_PAGES, pageCount is 4, so the last index is 3.
    val pages     = ONB_PAGES
    val pageCount = pages.size
    // The page count is passed as a lambda because rememberPagerState reads it lazily.
    val pagerState = androidx.compose.foundation.pager.rememberPagerState(
        pageCount = { pageCount },
    )
    // Both the CTA and the skip chip share this scope, so a scroll animation still running is
    // cancelled when the pager leaves composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // The skip chip is declared after the pager, so the Box draws it on top of the page content.
    Box(Modifier.fillMaxSize()) {
        // ── Pager + 페이지 콘텐츠 ──
        androidx.compose.foundation.pager.HorizontalPager(
            state    = pagerState,
            modifier = Modifier.fillMaxSize(),
        ) { pageIdx ->
            val page = pages[pageIdx]
            // Only the last page's CTA calls onFinish; on earlier pages the CTA moves to the next
            // page.
            val isLast = pageIdx == pageCount - 1
            // Example for the CTA: on page 1 it animates to page 2, and on page 3 (isLast) it
            // calls onFinish directly without scrolling.
            PageScaffold(
                page       = page,
                index      = pageIdx,
                pageCount  = pageCount,
                isLast     = isLast,
                onCta      = if (isLast) onFinish else {
                    { scope.launch { pagerState.animateScrollToPage(pageIdx + 1) } }
                },
            )
        }

        // ── 우상단 스킵 버튼 ──
        if (pagerState.currentPage < pageCount - 1) {
            // The chip is shown only while currentPage is 0, 1 or 2 of the four pages. Tapping it
            // animates to index 3, where the chip disappears and the last page's CTA finishes
            // onboarding.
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
 * Lays out one page by stacking the hero for this index underneath and a rounded sheet above it
 * that starts 388dp down. The sheet holds the dots, the text and optionally the permission list,
 * and ends in the CTA button that runs onCta.
 */
@Composable
private fun PageScaffold(
    page: OnbPage,
    index: Int,
    pageCount: Int,
    isLast: Boolean,
    onCta: () -> Unit,
) {
    // The Box draws its children in order, so the sheet covers the hero everywhere below the 388dp
    // offset.
    Box(Modifier.fillMaxSize()) {
        // ── Hero ──
        OnbHero { medium -> OnbCanvas(index, medium) }

        // ── 본문 Sheet ──
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 388.dp)
                .background(
                    ExchangeStyle.BgDefault,
                    androidx.compose.foundation.shape.RoundedCornerShape(
                        topStart = 36.dp, topEnd = 36.dp,
                    ),
                )
                .border(
                    0.5.dp,
                    ExchangeStyle.Divider,
                    androidx.compose.foundation.shape.RoundedCornerShape(
                        topStart = 36.dp, topEnd = 36.dp,
                    ),
                )
                .imePadding()
                .navigationBarsPadding()
                .padding(start = 24.dp, end = 24.dp, top = 28.dp, bottom = 28.dp),
        ) {
            // The dots use this page's own index rather than the pager's current page, so each
            // page carries its own dot state and the dots slide along with it.
            OnbDots(
                count = pageCount,
                idx   = index,
                mode  = OnbHeroMode.Topo,
            )
            Spacer(Modifier.height(18.dp))

            // The eyebrow resource is uppercased at render time. Kotlin's uppercase() does not
            // depend on the device locale.
            Text(
                text = stringResource(page.eyebrowRes).uppercase(),
                color = ExchangeStyle.orange,
                fontSize = ExchangeStyle.Type.micro,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 2.6.sp,
            )
            Spacer(Modifier.height(10.dp))

            Text(
                text = stringResource(page.titleRes),
                color = ExchangeStyle.textPrimary,
                fontSize = 26.sp,
                fontWeight = FontWeight.ExtraBold,
                style = androidx.compose.ui.text.TextStyle(
                    lineHeight = 31.sp,
                    fontFeatureSettings = "cv01, cv02, ss01",
                ),
            )
            Spacer(Modifier.height(12.dp))

            // The body uses the same font feature settings as the title, so both blocks render
            // their glyphs the same way.
            Text(
                text = stringResource(page.bodyRes),
                color = ExchangeStyle.textSecondary,
                fontSize = ExchangeStyle.Type.body,
                lineHeight = 20.sp,
                style = androidx.compose.ui.text.TextStyle(
                    fontFeatureSettings = "cv01, cv02, ss01",
                ),
            )

            // The 20dp spacer sits inside the condition, so pages that do not show the permission
            // list get no extra gap.
            if (page.showPerms) {
                Spacer(Modifier.height(20.dp))
                OnbPermList()
            }

            Spacer(Modifier.weight(1f, fill = false))
            // This keeps at least 24dp between the last block of text above and the CTA button.
            Spacer(Modifier.height(24.dp))

            // Both the button label and its action change per page: it advances the pager on
            // earlier pages and calls onFinish on the last one.
            ExButton(
                text    = stringResource(page.ctaRes),
                onClick = onCta,
                variant = ExBtnVariant.Primary,
                size    = ExBtnSize.Lg,
                full    = true,
            )
        }
    }
}
