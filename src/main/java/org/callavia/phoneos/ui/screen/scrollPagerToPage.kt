/*
 * Suspends while the pager animates to the given page index.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.foundation.pager.PagerState

suspend fun scrollPagerToPage(pagerState: PagerState, idx: Int) {
    pagerState.animateScrollToPage(idx)
}
