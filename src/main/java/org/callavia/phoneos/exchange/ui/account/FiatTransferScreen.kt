/*
 * Renders a form for moving a fiat coin balance between two accounts, driven entirely by one state
 * object exposed by FiatTransferViewModel. Every user action (opening the picker, choosing a coin,
 * flipping direction, typing an amount, pressing MAX or confirm) is forwarded to a view model
 * method, and the screen redraws from the next state it emits. The coin sheet is shown only while
 * state.showCoinSheet is true. Success and error messages arrive through the same state and are
 * turned into toasts by keyed effects. formatFiatAmt shapes every balance shown in the form and in
 * the sheet.
 */
package org.callavia.phoneos.exchange.ui.account

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.UserAsset
import org.callavia.phoneos.ui.screen.components.ExchangeListRow
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.ExchangeStyle.Spacing
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.orangeCta

/**
 * C2C fiat ↔ trade account transfer screen: back arrow + title header row, then a scrollable
 * form with a coin picker card, a direction preview, an amount input with a MAX button and a
 * confirm CTA. The coin picker opens a `ModalBottomSheet`.
 *
 * The "From / To" preview row has a mid `IconButton` that calls
 * [FiatTransferViewModel.toggleDirection] to flip the transfer direction before submit.
 */
@Composable
fun FiatTransferScreen(
    coinName: String?,
    onBack: () -> Unit,
    viewModel: FiatTransferViewModel = hiltViewModel(),
) {
    // Every field below reads from this snapshot, so any new state emission recomposes the whole
    // screen with consistent values.
    val state by viewModel.state.collectAsState()
    // The context has to be read here during composition, because the effect coroutines below
    // cannot read composition locals themselves.
    val context = LocalContext.current

    // Load whenever the screen enters composition or coinName changes.
    LaunchedEffect(coinName) { viewModel.load(coinName) }

    // Surface success / error toasts; each fires once per new message.
    LaunchedEffect(state.success) {
        // The effect restarts only when the success value changes, so an identical message emitted
        // twice in a row shows one toast unless the value passes through null in between.
        val msg = state.success
        if (msg != null) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
    // Errors use the long toast duration, while success messages use the short one.
    LaunchedEffect(state.error) {
        val err = state.error
        if (err != null) Toast.makeText(context, err, Toast.LENGTH_LONG).show()
    }

    // The system bar inset padding keeps the header and form from drawing under the status and
    // navigation bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CallaViaTheme.ex.card)
            .windowInsetsPadding(WindowInsets.systemBars),
    ) {
        // ── header row: back arrow + title ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Navigating back is left to the caller; the screen never pops itself.
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.fiat_transfer_back),
                    tint = CallaViaTheme.ex.textPrimary,
                )
            }
            Text(
                text = stringResource(R.string.fiat_transfer_title),
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }

        // ── body: vertical scroll form (keeps CTA visible above IME) ──
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // ── coin picker card ──
            FiatFieldCard(
                label = stringResource(R.string.fiat_transfer_coin_label),
                onClick = { viewModel.openCoinSheet() },
            ) {
                // The selected coin name is shown exactly as the state holds it, with no
                // placeholder when it is empty.
                Text(
                    text = state.selectedCoin,
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.titleSmall,
                    fontWeight = FontWeight.Bold,
                )
                // Weight is allowed here because the card's content lambda runs in RowScope; it
                // pushes the arrow icon to the card's right edge.
                Spacer(Modifier.weight(1f))
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowDown,
                    contentDescription = null,
                    tint = CallaViaTheme.ex.textSecondary,
                )
            }

            // ── From / To preview row + direction flip button ──
            // transType 1 → fiat → trade, otherwise trade → fiat. The mid IconButton
            // calls toggleDirection().
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = CallaViaTheme.ex.card,
                border = BorderStroke(0.5.dp, CallaViaTheme.ex.cardBorder),
            ) {
                // The labels are recomputed on each recomposition, so they change as soon as the
                // view model emits a new transType.
                Column(modifier = Modifier.padding(Spacing.lg)) {
                    val fromText: String
                    val toText: String
                    // Only the value 1 means fiat to trade; any other value, including zero or an
                    // unexpected code, is shown as trade to fiat.
                    if (state.transType == 1) {
                        fromText = stringResource(R.string.fiat_transfer_account_fiat)
                        toText = stringResource(R.string.fiat_transfer_account_trade)
                    } else {
                        fromText = stringResource(R.string.fiat_transfer_account_trade)
                        toText = stringResource(R.string.fiat_transfer_account_fiat)
                    }
                    // Both side columns take weight 1f, so they split the space left by the icon
                    // button equally and the swap button stays centred.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = stringResource(R.string.fiat_transfer_from),
                                color = CallaViaTheme.ex.textSecondary,
                                fontSize = ExchangeStyle.Type.caption,
                            )
                            Spacer(Modifier.height(Spacing.xs))
                            Text(
                                text = fromText,
                                color = CallaViaTheme.ex.textPrimary,
                                fontSize = ExchangeStyle.Type.titleSmall,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        // The screen does not swap the labels itself; it waits for the transType
                        // in the next state emission.
                        IconButton(onClick = { viewModel.toggleDirection() }) {
                            Icon(
                                imageVector = Icons.Filled.SwapHoriz,
                                contentDescription = null,
                                tint = orangeCta,
                            )
                        }
                        Column(
                            modifier = Modifier.weight(1f),
                            horizontalAlignment = Alignment.End,
                        ) {
                            Text(
                                text = stringResource(R.string.fiat_transfer_to),
                                color = CallaViaTheme.ex.textSecondary,
                                fontSize = ExchangeStyle.Type.caption,
                            )
                            Spacer(Modifier.height(Spacing.xs))
                            Text(
                                text = toText,
                                color = CallaViaTheme.ex.textPrimary,
                                fontSize = ExchangeStyle.Type.titleSmall,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }

            // ── amount input with right-side [MAX] button ──
            OutlinedTextField(
                value = state.amount,
                onValueChange = { viewModel.updateAmount(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.fiat_transfer_amount_hint)) },
                trailingIcon = {
                    TextButton(onClick = { viewModel.setMax() }) {
                        // Filling in the maximum is left to the view model's setMax; the field
                        // then shows whatever amount the state holds.
                        Text(
                            stringResource(R.string.fiat_transfer_max),
                            color = orangeCta,
                        )
                    }
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = CallaViaTheme.ex.textPrimary,
                    unfocusedTextColor = CallaViaTheme.ex.textPrimary,
                    cursorColor = orangeCta,
                    focusedBorderColor = orangeCta,
                    unfocusedBorderColor = CallaViaTheme.ex.cardBorder,
                ),
            )
            // The balance and the coin name both come from state, for example an available balance
            // of 1234.5 in a coin shown as X gives "1234.5" and "X" as the two format arguments.
            Text(
                text = stringResource(
                    R.string.fiat_transfer_available_format,
                    formatFiatAmt(state.availableBalance),
                    state.selectedCoin,
                ),
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.captionSmall,
            )

            // This gap separates the confirm button from the balance caption above it.
            Spacer(Modifier.height(ExchangeStyle.Spacing.ctaTopGap))

            // The button is enabled only when the typed text parses as a number above zero and no
            // submit is running. For example "", "abc" and "0.00" all disable it, "2.5" enables
            // it, and disabling during submission blocks a second tap.
            PillCtaButton(
                text = stringResource(R.string.fiat_transfer_confirm),
                onClick = { viewModel.submit() },
                enabled = !state.isSubmitting && (state.amount.toDoubleOrNull() ?: 0.0) > 0.0,
                loading = state.isSubmitting,
            )
        }
    }

    // ── coin picker sheet ──
    if (state.showCoinSheet) {
        // Picking a coin first passes it to selectCoin and then closes the sheet, so the selection
        // is already in state when the sheet goes away. A swipe or outside tap only closes the
        // sheet.
        FiatCoinSheet(
            coins = state.fiatAssets,
            selected = state.selectedCoin,
            onPick = {
                viewModel.selectCoin(it)
                viewModel.closeCoinSheet()
            },
            onDismiss = { viewModel.closeCoinSheet() },
        )
    }
}

/**
 * Rounded card with a caption label above a row of content; tappable when [onClick] is given.
 */
@Composable
private fun FiatFieldCard(
    label: String,
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // Without a click handler the card gets no click modifier, so it has no ripple or click
    // semantics.
    val tappable = if (onClick != null) Modifier.clickable { onClick() } else Modifier
    // The click modifier is chained after fillMaxWidth, so the whole full-width card responds to
    // taps.
    Surface(
        modifier = Modifier.fillMaxWidth().then(tappable),
        shape = RoundedCornerShape(12.dp),
        color = CallaViaTheme.ex.card,
        border = BorderStroke(0.5.dp, CallaViaTheme.ex.cardBorder),
    ) {
        // The column stacks the caption label above the content row.
        Column(
            modifier = Modifier.padding(horizontal = Spacing.lg, vertical = Spacing.md),
            verticalArrangement = Arrangement.Top,
        ) {
            // The caption uses the secondary text colour and the smallest caption size, so it
            // reads as a label for the value below it.
            Text(
                text = label,
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.captionSmall,
            )
            // A fixed 6 dp gap separates the label from the content row.
            Spacer(Modifier.height(6.dp))
            // The caller's content is placed in a vertically centred Row, which gives it RowScope
            // and lets it use weight.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The caller's content draws here, for example the coin name, a weighted spacer
                // and the dropdown arrow.
                content()
            }
        }
    }
}

/**
 * Modal bottom sheet listing the fiat coins to pick from; shows an empty message when there
 * are none.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FiatCoinSheet(
    coins: List<UserAsset>,
    selected: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Skipping the partial state makes the sheet open straight to full height instead of stopping
    // half-way.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Dismissal only calls onDismiss; the sheet leaves the screen once the caller stops composing
    // it, which FiatTransferScreen does when showCoinSheet turns false.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = CallaViaTheme.ex.card,
    ) {
        // The sheet title reuses the coin label string from the picker card, centred across the
        // full width.
        Text(
            text = stringResource(R.string.fiat_transfer_coin_label),
            color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.title,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = Spacing.md),
            textAlign = TextAlign.Center,
        )
        // With no coins, a centred message replaces the list, so the sheet still opens with
        // visible content.
        if (coins.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The empty message uses the secondary text colour at the small body size.
                Text(
                    text = stringResource(R.string.fiat_transfer_no_coin),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.bodySmall,
                )
            }
        } else {
            // The height cap of 480 dp keeps a long list from filling the sheet; more rows scroll
            // inside it.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp),
            ) {
                // Coin names serve as item keys, so each name must appear only once in the list
                // because LazyColumn requires unique keys.
                items(
                    coins,
                    key = { it.coinName },
                ) { coin ->
                    ExchangeListRow(
                        leading = {
                            Text(
                                text = coin.coinName.take(1),
                                color = CallaViaTheme.ex.textPrimary,
                                fontSize = ExchangeStyle.Type.bodySmall,
                                fontWeight = FontWeight.Bold,
                            )
                        },
                        title = coin.coinName,
                        subtitle = formatFiatAmt(coin.available),
                        trailing = {
                            if (coin.coinName == selected) {
                                // The check mark appears only on the row whose coin name equals
                                // the selected one, so no row is marked when nothing matches.
                                Icon(
                                    imageVector = Icons.Filled.Check,
                                    contentDescription = null,
                                    tint = orangeCta,
                                    modifier = Modifier.size(18.dp),
                                )
                            }
                        },
                        onClick = { onPick(coin.coinName) },
                    )
                }
            }
        }
        // The bottom spacer leaves a gap below the list or the empty message.
        Spacer(Modifier.height(Spacing.lg))
    }
}

/** Format a fiat amount with up to four decimals, trimming trailing zeros. */
private fun formatFiatAmt(v: Double): String {
    // Zero is handled first because the trim steps would strip "0.0000" down to nothing at all.
    if (v == 0.0) return "0"
    // The value is rounded to four decimals using the default locale, so 1.23456 becomes "1.2346",
    // and some locales write a comma as the decimal separator.
    val s = "%.4f".format(v)
    // Trailing zeros are trimmed first, then any dot or comma left at the end. "12.5000" becomes
    // "12.5" and "3.0000" becomes "3". Zeros in the integer part are safe because the separator
    // stops the first trim, so "100.0000" becomes "100".
    return s.trimEnd('0').trimEnd('.', ',')
}
