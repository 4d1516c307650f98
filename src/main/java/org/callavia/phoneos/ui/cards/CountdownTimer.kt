/*
 * Shows a card's time left as a seconds label beside a shrinking progress bar, and calls onExpire
 * once when the time reaches zero. Remaining seconds are always computed from the wall clock
 * against expiresAtMs. All state is remembered per cardId, so a new cardId starts the countdown
 * fresh. A coroutine re-reads the clock once a second until zero.
 */
package org.callavia.phoneos.ui.cards

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * 左起倒计时（秒）+ 剩余进度条。
 *
 * - remember(cardId) 缓存 totalSec
 * - LaunchedEffect(cardId) 时间差计算 + 到期触发
 * - LinearProgressIndicator 显示余量
 *
 * 颜色：运行时橙 `CallaViaTheme.ex.orange`；到期灰 `ex.textTertiary`。
 */
@Composable
fun CountdownTimer(
    expiresAtMs: Long,
    cardId: String,
    color: Color = CallaViaTheme.ex.orange,
    onExpire: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Floored at 1 so the progress ratio never divides by zero; an already-expired card gets total
    // 1 and remaining 0.
    val totalSec = remember(cardId) {
        ((expiresAtMs - System.currentTimeMillis()) / 1000L)
            .toInt().coerceAtLeast(1)
    }
    // Integer division truncates, so 4.9 seconds left shows as 4.
    var remainingSec by remember(cardId) {
        mutableStateOf(
            ((expiresAtMs - System.currentTimeMillis()) / 1000L)
                .toInt().coerceAtLeast(0)
        )
    }

    // Guards onExpire so it runs at most once for each cardId while this state is remembered.
    var fired by remember(cardId) { mutableStateOf(false) }

    // Keyed on cardId only, so the loop restarts only when cardId changes.
    LaunchedEffect(cardId) {
        // If the card has already expired on entry, the loop is skipped and onExpire fires at
        // once.
        while (remainingSec > 0) {
            delay(1000)
            // Reads the clock instead of decrementing, so late delays do not add up to drift.
            remainingSec = ((expiresAtMs - System.currentTimeMillis()) / 1000L)
                .toInt().coerceAtLeast(0)
        }
        if (!fired) {
            fired = true
            onExpire()
        }
    }

    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = if (remainingSec > 0) "剩余 $remainingSec 秒" else "已失效",
            color = if (remainingSec > 0) color else CallaViaTheme.ex.textTertiary,
            fontSize = ExchangeStyle.Type.captionSmall,
        )
        Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
        // Bar fraction is remaining over total; 30 of 60 seconds gives 0.5.
        LinearProgressIndicator(
            progress = {
                if (totalSec > 0) remainingSec.toFloat() / totalSec else 0f
            },
            modifier = Modifier.weight(1f).height(4.dp),
            color = if (remainingSec > 0) color
                    else CallaViaTheme.ex.textTertiary.copy(alpha = 0.4f),
            trackColor = CallaViaTheme.ex.divider,
        )
    }
}
