/*
 * Shows a tappable orange card that asks the user to bind their account, but only while
 * BindPromptViewModel reports the account unbound. Tapping calls goBind, which emits a navigation
 * signal instead of navigating directly.
 */
package org.callavia.phoneos.exchange.ui.binding

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import org.callavia.phoneos.ui.screen.components.AccentInfoCard
import org.callavia.phoneos.ui.theme.ExchangeStyle

/**
 * 横幅：当前账号未绑定 → AccentInfoCard(orange, 可点击)
 */
@Composable
fun BindOldAccountBanner(
    modifier: Modifier = Modifier,
    viewModel: BindPromptViewModel = hiltViewModel(),
) {
    // Returns before emitting anything, so a bound account leaves no empty card or spacing.
    if (!viewModel.shouldShow) return
    AccentInfoCard(
        accentColor = ExchangeStyle.orange,
        containerColor = ExchangeStyle.orangeBgLight,
        modifier = modifier.clickable { viewModel.goBind() },
    ) {
        // The text is capped at two lines and ellipsized, so the long prompt cannot make the card
        // taller.
        Text(buildAnnotatedString {
            append("当前账号未绑定，绑定账号可跨设备同步数据、解锁专属权益")
        }, fontSize = 11.sp, color = ExchangeStyle.orange, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
