package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.WorldCup1x2Position
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/** Bottom sheet listing the user's 1X2 positions, split into open and closed ones. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Positions1x2Sheet(positions: List<WorldCup1x2Position>, onDismiss: () -> Unit) {
    // With partial expansion skipped, the sheet opens fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Only the exact, case-sensitive status "open" counts as open; every other status lands in
    // closed, so the two lists together always hold every position.
    val open = positions.filter { it.status == "open" }
    val closed = positions.filter { it.status != "open" }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = CallaViaTheme.ex.card,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
        ) {
            Text(
                stringResource(R.string.wc_my_positions_title),
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.titleSmall,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.md))
            // Because open and closed split the whole list, this empty message shows only when
            // positions itself is empty.
            if (open.isEmpty() && closed.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(ExchangeStyle.Spacing.xxl),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(R.string.wc_no_positions),
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.bodySmall,
                    )
                }
            }
            if (open.isNotEmpty()) {
                Text(
                    stringResource(R.string.wc_open_format, open.size),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.caption,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(6.dp))
                // Open positions are never capped, unlike the closed list below.
                open.forEach { position ->
                    Position1x2Row(position, settled = false)
                    Spacer(Modifier.height(6.dp))
                }
                // This gap also renders when there are no closed positions, and then sits directly
                // above the small gap before the button.
                Spacer(Modifier.height(ExchangeStyle.Spacing.md))
            }
            if (closed.isNotEmpty()) {
                // The heading shows the full closed count even though at most 20 rows follow, so
                // 35 closed positions read as 35 above 20 rows.
                Text(
                    stringResource(R.string.wc_closed_format, closed.size),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.caption,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(6.dp))
                // Only the first 20 closed positions are listed.
                closed.take(20).forEach { position ->
                    Position1x2Row(position, settled = true)
                    Spacer(Modifier.height(6.dp))
                }
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            // The button calls the same onDismiss as a swipe-down or outside tap, so the caller
            // handles closing the same way in every case.
            Button(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = CallaViaTheme.ex.orange),
            ) {
                Text(stringResource(R.string.close))
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
        }
    }
}
