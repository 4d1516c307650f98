/*
 * Shows one futures balance as a two-column row inside the caller's column: the coin name over the
 * available amount on the left, and the total balance over the frozen amount on the right. It
 * keeps no state, reading only the balance fields, theme colours and localized labels.
 */
package org.callavia.phoneos.exchange.ui.wallet

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * 期货余额卡片内容（嵌入到卡片内部）
 *
 *   左：币种行（16sp Bold）+ 可用（10sp tertiary）
 *   右：余额（14sp Medium）+ 冻结（10sp tertiary）
 */
@Composable
fun ColumnScope.FuturesBalanceCardContent(balance: org.callavia.phoneos.exchange.model.FuturesBalance) {
    // fillMaxWidth plus SpaceBetween pushes the two columns to opposite edges, and Top alignment
    // keeps their first lines level even though the fonts differ (16sp and 14sp).
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = balance.coinName,
                color = CallaViaTheme.ex.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(2.dp))
            // "%.6f" always prints six rounded decimals, so 1.5 shows as "1.500000". With no
            // Locale argument, String.format uses the default locale, so the decimal separator can
            // be a comma.
            Text(
                text = "${stringResource(R.string.biz_avail_short)}: ${String.format("%.6f", balance.available)}",
                color = CallaViaTheme.ex.textTertiary,
                fontSize = 10.sp
            )
        }

        // End alignment right-aligns the balance and frozen lines with each other.
        Column(
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            Text(
                text = String.format("%.6f", balance.balance),
                color = CallaViaTheme.ex.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(2.dp))
            // Uses the same six-decimal format as the available line, so the secondary values line
            // up in precision.
            Text(
                text = "${stringResource(R.string.biz_frozen_short)}: ${String.format("%.6f", balance.freeze)}",
                color = CallaViaTheme.ex.textTertiary,
                fontSize = 10.sp
            )
        }
    }
}
