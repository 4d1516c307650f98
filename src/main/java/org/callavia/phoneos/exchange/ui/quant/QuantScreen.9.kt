/*
 * Builds the My Bots page of the quant screen from a QuantUiState. A back row sits on top. Below
 * it is either a centered message when the state has no bots, or a lazy list. The list holds an
 * optional summary line, then one BotCard per bot, then trailing space. Tapping a card passes that
 * bot's botId to onOpenDetail, and the back row calls onBack.
 */
package org.callavia.phoneos.exchange.ui.quant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.SpacingTokens
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Fixed color for the summary line only, so it does not follow the theme's text colors the way the
 * empty-state message does.
 */
private val SECTION_GRAY = Color(0xFF888F98)

// ---------------------------------------------------------------------------
// My Bots page — summary header + bot list, or empty state
// ---------------------------------------------------------------------------

@Composable
private fun MyBotsPage(
    state: QuantViewModel.QuantUiState,
    onOpenDetail: (String) -> Unit,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        BackRow(onBack, Modifier.padding(horizontal = ExchangeStyle.Spacing.lg))
        when {
            // This check wins over everything else: with no bots, the summary is never shown, even
            // when state.summary is non-null.
            state.bots.isEmpty() -> Box(
                Modifier
                    .fillMaxSize()
                    .padding(ExchangeStyle.Spacing.lg),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.quant_v2_mybots_empty),
                    color = CallaViaTheme.ex.textTertiary,
                    fontSize = ExchangeStyle.Type.bodySmall,
                )
            }
            else -> LazyColumn(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = ExchangeStyle.Spacing.lg),
                verticalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm),
            ) {
                // A null summary means the list starts directly with the first bot card. Otherwise
                // the summary takes the first slot and gets the same sm spacing as the cards.
                state.summary?.let { s ->
                    item {
                        Text(
                            stringResource(
                                R.string.quant_v2_summary_format,
                                s.activeCount,
                                fmtMoney(s.totalInvestment),
                                fmtSigned(s.totalPnl),
                            ),
                            color = SECTION_GRAY,
                            fontSize = ExchangeStyle.Type.bodySmall,
                        )
                    }
                }
                // Bots whose subType is "spot" get no connector label. For other subTypes, the
                // label is the uppercased exchange of the first connector whose id matches the
                // bot's exchangeConnectorId. It is null when no connector matches or that exchange
                // is null.
                items(state.bots) { b ->
                    BotCard(
                        bot = b,
                        connectorLabel = if (b.subType != "spot") {
                            state.availableConnectors
                                .firstOrNull { it.id == b.exchangeConnectorId }
                                ?.exchange
                                ?.uppercase()
                        } else null,
                        riskBadgeKey = b.riskLevel,
                        onClick = { onOpenDetail(b.botId) },
                    )
                }
                // Adds XXXL blank space after the last card, inside the list, so it scrolls with
                // the cards.
                item { Spacer(Modifier.height(SpacingTokens.XXXL)) }
            }
        }
    }
}
