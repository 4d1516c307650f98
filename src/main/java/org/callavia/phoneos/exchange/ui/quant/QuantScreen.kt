package org.callavia.phoneos.exchange.ui.quant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.screen.components.ExchangeAlertDialog
import org.callavia.phoneos.ui.theme.CallaViaTheme

private const val MAX_STRATEGIES = 3

private val HERO_GRADIENT = listOf(Color(0xFF2B2F5C), Color(0xFF1E2142), Color(0xFF15172B))
private val SECTION_GRAY = Color(0xFF888F98)

/**
 * Quant screen.
 *
 * State comes from [QuantViewModel]. This composable routes 4 pages
 * (console · create · mybots · detail) and hosts 2 gating modals
 * (KYC prompt + legacy batch-stop).
 */
@Composable
fun QuantScreen(
    onBack: () -> Unit = {},
    onNavigateToKyc: () -> Unit = {},
    viewModel: QuantViewModel = hiltViewModel()
) {
    val state by viewModel.state.collectAsState()
    // Saveable, so the current page and its argument survive recreation. Any unknown page value
    // falls through to the console.
    var page by rememberSaveable { mutableStateOf("console") }
    var pageArg by rememberSaveable { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CallaViaTheme.ex.card)
    ) {
        // Only Ready renders the pages. While Loading or Error shows, page and pageArg keep their
        // values and are used again once Ready returns.
        when (state.phase) {
            QuantViewModel.QuantPhase.Loading -> GatingLoading()
            QuantViewModel.QuantPhase.Error -> GatingError(
                state.errorKind,
                onRetry = { viewModel.retryToken() }
            )
            QuantViewModel.QuantPhase.Ready -> when (page) {
                "create" -> {
                    // pageArg holds the preset type chosen on the console. If no preset matches,
                    // or pageArg is null, the first preset is used instead. preset is null only
                    // when presets is empty.
                    val preset = state.presets.firstOrNull { it.type == pageArg }
                        ?: state.presets.firstOrNull()
                    CreatePage(
                        state = state,
                        vm = viewModel,
                        preset = preset,
                        onBack = { page = "console" }
                    )
                }
                "mybots" -> MyBotsPage(
                    state = state,
                    onDetail = { id ->
                        page = "detail"
                        pageArg = id
                    },
                    onBack = { page = "console" }
                )
                "detail" -> {
                    val id = pageArg ?: ""
                    // Keyed on id, so the detail loads again only when the id changes, not on
                    // every recomposition. An empty id, from a null pageArg, skips the load.
                    LaunchedEffect(id) { if (id.isNotEmpty()) viewModel.loadDetail(id) }
                    DetailPage(
                        state = state,
                        vm = viewModel,
                        id = id,
                        onBack = { page = "mybots" }
                    )
                }
                else -> ConsolePage(
                    state = state,
                    onCreate = { preset ->
                        page = "create"
                        pageArg = preset.type
                    },
                    onMyBots = { page = "mybots" },
                    onDetail = { id ->
                        page = "detail"
                        pageArg = id
                    }
                )
            }
        }
    }

    // Gating modals: KYC prompt and legacy batch-stop.
    if (state.kycPromptVisible) {
        // Confirm dismisses the prompt before handing off to KYC navigation.
        ExchangeAlertDialog(
            onDismiss = { viewModel.dismissKycPrompt() },
            title = stringResource(R.string.quant_v2_kyc_title),
            text = stringResource(R.string.quant_v2_kyc_msg),
            confirmText = stringResource(R.string.quant_v2_kyc_go),
            onConfirm = { viewModel.dismissKycPrompt(); onNavigateToKyc() },
            dismissText = stringResource(R.string.quant_v2_legacy_later),
            onDismissText = { viewModel.dismissKycPrompt() },
        )
    }
    val legacy = state.legacyActive
    if (legacy.isNotEmpty() && !state.legacyDismissed) {
        val header = stringResource(R.string.quant_v2_legacy_msg_format, legacy.size)
        val itemFmt = stringResource(R.string.quant_v2_legacy_item_format)
        // The message is the header, a blank line, then one line per strategy with symbol,
        // formatted pnl and trade count.
        val msg = header +
            "\n\n" + legacy.joinToString("\n") {
                String.format(
                    itemFmt,
                    it.symbol, fmtMoney(it.pnl), it.tradeCount
                )
            }
        ExchangeAlertDialog(
            onDismiss = { viewModel.dismissLegacyPrompt() },
            title = stringResource(R.string.quant_v2_legacy_title),
            text = msg,
            confirmText = stringResource(R.string.quant_v2_legacy_stop),
            onConfirm = { for (strategy in legacy) viewModel.stopLegacy(strategy.symbol) },
            dismissText = stringResource(R.string.quant_v2_legacy_later),
            onDismissText = { viewModel.dismissLegacyPrompt() },
            confirmDanger = true,
            confirmLoading = state.busy,
        )
    }
}
