package org.callavia.phoneos.exchange.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * One wallet row in the switcher, made of a selection indicator, the label, an optional badge and
 * a shortened address.
 */
@Composable
private fun WalletItemRow(
    item: WalletSwitcherItem,
    enabled: Boolean,
    onPick: () -> Unit,
) {
    val shape = RoundedCornerShape(ExchangeStyle.cardRadius)
    // Clip comes before clickable so the ripple follows the rounded shape. The active wallet is
    // never clickable, so tapping it again cannot fire onPick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .clickable(enabled = enabled && !item.isActive, onClick = onPick)
            .padding(
                horizontal = ExchangeStyle.Spacing.sm,
                vertical = ExchangeStyle.Spacing.md,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Selector indicator
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(CircleShape)
                .border(
                    width = 1.5.dp,
                    color = if (item.isActive) CallaViaTheme.ex.orange else CallaViaTheme.ex.textTertiary,
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Only the active wallet gets the filled inner dot. Inactive rows show just the ring
            // in the tertiary text colour.
            if (item.isActive) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(CallaViaTheme.ex.orange),
                )
            }
        }

        Spacer(Modifier.width(ExchangeStyle.Spacing.md))

        // Label + badge + address column
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = item.label,
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.body,
                fontWeight = FontWeight.Medium,
            )

            // At most one badge: SOL before assets before imported.
            val badgeRes = when {
                item.isSol -> R.string.wallet_badge_asset_sol
                item.isAsset -> R.string.wallet_badge_asset_evm
                item.isImported -> R.string.wallet_badge_imported
                else -> null
            }
            // The spacer is added together with the badge, so a row without a badge keeps a single
            // 2.dp gap above the address.
            if (badgeRes != null) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = stringResource(badgeRes),
                    color = CallaViaTheme.ex.orange,
                    fontSize = ExchangeStyle.Type.micro,
                    fontWeight = FontWeight.Medium,
                )
            }

            Spacer(Modifier.height(2.dp))
            // Keeps the first 6 and last 4 characters, so a 42-character address becomes
            // "0x1234...abcd". Addresses shorter than 10 characters repeat characters, e.g.
            // "abcdefgh" gives "abcdef...efgh". A null address shows the unknown-account string.
            val shortAddr = item.address?.let {
                val prefix = it.take(6)
                val suffix = it.takeLast(4)
                "$prefix...$suffix"
            } ?: stringResource(R.string.account_pid_unknown)

            Text(
                text = shortAddr,
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.captionSmall,
            )
        }
    }
}
