/*
 * Animates a pager to its last page.
 */
package org.callavia.phoneos.ui.screen.onboarding

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToLastPage(pagerState: PagerState, pageCount: Int) {
    // Pages are zero-based: five pages target index 4.
    pagerState.animateScrollToPage(pageCount - 1)
}
