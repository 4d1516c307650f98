/*
 * Holds reusable composable lambdas for the spot trading screen: a price caption, a thin card
 * divider and a red delete icon. Each lambda reads colors from CallaViaTheme.ex when it runs, so
 * it must be invoked inside a composition where that theme is available.
 */
package org.callavia.phoneos.exchange.ui.spot

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

// Empty slot content.
internal val emptyContent: @Composable () -> Unit = {}

/**
 * The label text comes from string resources, so it follows the device locale.
 */
internal val priceLabel: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.spot_price_label),
        color = CallaViaTheme.ex.textSecondary,
        fontSize = ExchangeStyle.Type.captionSmall,
    )
}

/**
 * The divider is drawn half a dp thick in the card border color.
 */
internal val cardDivider: @Composable () -> Unit = {
    val divColor = CallaViaTheme.ex.cardBorder
    HorizontalDivider(thickness = 0.5.dp, color = divColor)
}

/**
 * The icon is fixed at 14 dp and tinted with the theme's red.
 */
internal val cancelIcon: @Composable () -> Unit = {
    val iconTint = CallaViaTheme.ex.red
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "Cancel",
        modifier = Modifier.size(14.dp),
        tint = iconTint,
    )
}
