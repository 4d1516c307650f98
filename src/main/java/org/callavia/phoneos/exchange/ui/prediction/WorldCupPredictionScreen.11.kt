package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.WorldCupMatch
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

// ═════════════════════════════════════════════════════════════
// BOTTOM SHEET — Prediction results
// ═════════════════════════════════════════════════════════════

@Composable
private fun ColumnScope.WorldCupResultsSheetContent(
    isLoading: Boolean,
    results: List<WorldCupMatch>,
    onDismiss: () -> Unit,
) {
    // Sheet body, laid out top to bottom: title, then one of three states, then the dismiss
    // button, which is always shown.
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.wc_results_title),
            color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.titleSmall,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(ExchangeStyle.Spacing.md))

        // Branch order matters: loading is checked first, so an empty list during a fetch shows
        // the spinner rather than the "no results" message.
        when {
            isLoading -> {
                // The spinner and the empty message get the same padded box, so the sheet keeps a
                // similar height when it switches between them.
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier.fillMaxWidth().padding(ExchangeStyle.Spacing.xxl),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = CallaViaTheme.ex.orange,
                        strokeWidth = 2.dp,
                    )
                }
            }
            results.isEmpty() -> {
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier.fillMaxWidth().padding(ExchangeStyle.Spacing.xxl),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(R.string.wc_no_results),
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.bodySmall,
                    )
                }
            }
            else -> {
                // The height is capped at 480dp so a long result list scrolls inside the sheet and
                // the dismiss button below stays reachable.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 480.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Items are keyed by match id, which must be unique in results. Compose
                    // rejects duplicate keys in a lazy list.
                    items(results.size, key = { results[it].id }) { idx ->
                        WorldCupResultsItem(results[idx])
                    }
                }
            }
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.md))
        Button(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = CallaViaTheme.ex.orange),
        ) { }
        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
    }
}
