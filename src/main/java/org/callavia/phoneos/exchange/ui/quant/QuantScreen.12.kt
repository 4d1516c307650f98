package org.callavia.phoneos.exchange.ui.quant

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * One gray serves both stat labels and the stopped or unknown status pill.
 */
private val SECTION_GRAY = Color(0xFF888F98)

// =========================================================================
// Small UI helpers
// =========================================================================

@Composable
private fun BackRow(onBack: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                vertical = ExchangeStyle.Spacing.sm,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        IconButton(onClick = onBack) {
            // The back arrow is a text glyph in the theme's h2 style, not an icon, so it scales
            // with that type size.
            Text(text = "\u2039", color = ExchangeStyle.textPrimary, fontSize = ExchangeStyle.Type.titleLarge)
        }
    }
}

/**
 * The label sits above the value. Only the value takes the caller's color.
 */
@Composable
private fun StatCell(label: String, value: String, color: Color) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = label,
            color = SECTION_GRAY,
            fontSize = ExchangeStyle.Type.micro,
        )
        Spacer(modifier = Modifier.height(2.dp))
        Text(
            text = value,
            color = color,
            fontSize = ExchangeStyle.Type.bodySmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun StatusPill(status: String?) {
    // Matching is case-insensitive, so "Active" and "ACTIVE" both get the localized active label.
    // A null status shows "--". Any other unknown value is shown as-is in gray, so new server
    // states still appear without a string resource.
    val (label, color) = when (status?.lowercase()) {
        "active" -> stringResource(R.string.quant_v2_status_active) to CallaViaTheme.ex.green
        "paused" -> stringResource(R.string.quant_v2_status_paused) to CallaViaTheme.ex.orange
        "stopped" -> stringResource(R.string.quant_v2_status_stopped) to SECTION_GRAY
        "error" -> stringResource(R.string.quant_v2_status_error) to CallaViaTheme.ex.red
        else -> (status ?: "--") to SECTION_GRAY
    }
    // Clip and border use the same rounded shape, so the outline follows the clipped corners.
    // Padding comes after the border, so the text sits inside the outline.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(ExchangeStyle.cardRadius))
            .border(
                width = ExchangeStyle.cardBorderWidth,
                color = color,
                shape = RoundedCornerShape(ExchangeStyle.cardRadius),
            )
            .padding(horizontal = ExchangeStyle.Spacing.sm, vertical = 2.dp),
    ) {
        Text(
            text = label,
            color = color,
            fontSize = ExchangeStyle.Type.micro,
        )
    }
}
