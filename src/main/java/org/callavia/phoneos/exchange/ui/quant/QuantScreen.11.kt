/*
 * Renders the quant bot screen by collecting the view model's state and placing it inside a titled
 * scaffold whose top action starts the bot wizard. QuantGating receives that state and the view
 * model's retry, and the strategy content is passed to it as a trailing lambda. Within that
 * content, an empty strategy list shows a create prompt, otherwise the strategy list with its
 * detail and aggregate callbacks. Private loading and error views are defined for the gating
 * states.
 */
package org.callavia.phoneos.exchange.ui.quant

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

@Composable
fun QuantScreen(
    onBack: () -> Unit,
    onWizard: () -> Unit,
    onBotDetail: (String) -> Unit,
    onAggregate: () -> Unit,
    onAiAssist: () -> Unit = {},
    onManualWizard: () -> Unit = {},
    vm: QuantViewModel = viewModel()
) {
    // collectAsState recomposes the screen each time the view model emits a new state, so every
    // branch below reads the latest snapshot.
    val state by vm.state.collectAsState()

    SubPageScaffold(
        title = stringResource(R.string.quant_v2_title),
        onBack = onBack,
        action = {
            AccentAddButton(
                onClick = onWizard,
                label = stringResource(R.string.quant_v2_new_bot)
            )
        }
    ) {
        // vm::retry is handed over as a bound method reference, so a retry always targets this
        // screen's view model instance.
        QuantGating(state = state, onRetry = vm::retry) {
            // The empty-state create action, the list's create-new action and the top bar button
            // all route to the same onWizard callback.
            if (state.strategies.isEmpty()) {
                QuantEmptyListState(onCreate = onWizard, modifier = Modifier.fillMaxSize())
            } else {
                StrategyListView(
                    strategies = state.strategies,
                    onCreateNew = onWizard,
                    onOpenAggregate = onAggregate,
                    onOpenDetail = onBotDetail,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}


@Composable
private fun GatingLoading() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Thin orange spinner centred in the whole available area.
        CircularProgressIndicator(
            color = CallaViaTheme.ex.orange,
            strokeWidth = 2.dp
        )
    }
}

@Composable
private fun GatingError(kind: QuantViewModel.ErrorKind, onRetry: () -> Unit) {
    // Only NotLoggedIn gets its own message; every other ErrorKind falls to the generic text, so a
    // new kind shows the generic wording unless a branch is added here.
    val msg = when (kind) {
        QuantViewModel.ErrorKind.NotLoggedIn -> stringResource(R.string.quant_v2_not_logged_in)
        else -> stringResource(R.string.quant_v2_error_generic)
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(ExchangeStyle.Spacing.lg),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = msg,
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.body
            )
            // Keeps the retry button one large spacing step below the message.
            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
            PillCtaButton(
                text = stringResource(R.string.quant_v2_retry),
                onClick = onRetry
            )
        }
    }
}
