/*
 * Builds the card-style pieces of the quant bot screen: a section header row, a rounded bordered
 * panel, and a bot summary card drawn inside that panel. BotCard reads a QuantBotBean on each
 * composition and turns its fields into text, two chips and a PnL line colored by its sign. Only
 * the details row at the bottom passes taps back to the caller through onClick.
 */
package org.callavia.phoneos.exchange.ui.quant

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.exchange.quant.model.QuantBotBean
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * The header title and its trailing link both use this muted gray, so they render in the same
 * color.
 */
private val SECTION_GRAY = Color(0xFF888F98)

@Composable
private fun SectionHeader(title: String, trailing: String? = null, onTrailing: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = SECTION_GRAY, fontSize = ExchangeStyle.Type.bodySmall)
        // The trailing link appears only when trailing is non-null. Because onTrailing is
        // optional, tapping the link with no callback does nothing.
        if (trailing != null) {
            Text(
                "$trailing ›",
                color = SECTION_GRAY,
                fontSize = ExchangeStyle.Type.caption,
                modifier = Modifier.clickable { onTrailing?.invoke() },
            )
        }
    }
}

/** Standard panel: card background + border, rounded by cardRadius. */
@Composable
private fun WhiteCard(content: @Composable () -> Unit) {
    // Clipping comes before background so the fill follows the rounded corners. The border reuses
    // the same shape so its outline lines up with the clip.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ExchangeStyle.cardRadius))
            .background(CallaViaTheme.ex.card)
            .border(ExchangeStyle.cardBorderWidth, CallaViaTheme.ex.cardBorder, RoundedCornerShape(ExchangeStyle.cardRadius)),
    ) { content() }
}

@Composable
fun BotCard(bot: QuantBotBean, onClick: () -> Unit) = WhiteCard {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Weight 1f gives the name the leftover width, which keeps both chips pushed to the
            // right edge.
            Text(bot.strategyName(), fontSize = ExchangeStyle.Type.titleSmall, modifier = Modifier.weight(1f))
            Chip(bot.strategyTypeLabelShort, CallaViaTheme.ex.orange)
            // A running bot gets a green status chip, and any other state gets a red one.
            Chip(if (bot.isRunning) "运行中" else "已停止", if (bot.isRunning) CallaViaTheme.ex.green else CallaViaTheme.ex.red)
        }
        Text(bot.instIdDisplay(), fontSize = ExchangeStyle.Type.bodySmall, color = CallaViaTheme.ex.textTertiary)
        val pnl = bot.totalPnl
        // The sign picks the color: a PnL of -3.5 goes red, 12 goes green, and exactly zero stays
        // in the primary text color.
        val pnlColor = when { pnl.signum() > 0 -> CallaViaTheme.ex.green; pnl.signum() < 0 -> CallaViaTheme.ex.red; else -> CallaViaTheme.ex.textPrimary }
        Text("${bot.totalPnl.plainString()} USDT", fontSize = ExchangeStyle.Type.titleLarge, color = pnlColor)
        // Only this details row is clickable, so taps elsewhere on the card do nothing.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { onClick() }) {
            Text("详情", color = CallaViaTheme.ex.orange, fontSize = ExchangeStyle.Type.caption)
            Icon(Icons.Filled.ChevronRight, null, tint = CallaViaTheme.ex.orange, modifier = Modifier.size(16.dp))
        }
    }
}
