/*
 * Renders the earn screen from a single view-model state: a header with the user's total assets
 * and earnings, a list of earn products, and a deposit or redeem dialog for whichever product is
 * selected. Data flows one way, from the view model's state flow into the composables. User
 * actions flow back as view-model calls. A product card's buttons call selectProduct and then
 * showDeposit or showRedeem. The state flags that result open EarnActionDialog, whose Confirm
 * parses the typed amount and calls deposit or redeem with the product's coinName. Error and
 * success messages from the same state are shown through one snackbar host.
 */
package org.callavia.phoneos.exchange.ui.earn

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import java.util.Locale
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.EarnProduct
import org.callavia.phoneos.ui.screen.components.ExchangeSnackbarHost
import org.callavia.phoneos.ui.screen.components.ExchangeCustomDialog
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * The view model defaults to a Hilt-provided instance scoped to the current navigation entry, so
 * callers normally pass nothing; tests or previews can pass their own instance.
 */
@Composable
fun EarnScreen(
    viewModel: EarnViewModel = hiltViewModel()
) {
    // collectAsState turns the view model's state flow into Compose state, so every new state
    // emission recomposes the parts of this screen that read it.
    val state by viewModel.state.collectAsState()
    // Remembered so the same host, and any snackbar it is showing, survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }

    // The effect restarts whenever errorMessage changes. showSnackbar suspends until the snackbar
    // is dismissed or times out, and only then is clearError called. Resetting the message to null
    // matters: the same text reported again later is then a new key, so it shows again.
    LaunchedEffect(state.errorMessage) {
        state.errorMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearError()
        }
    }
    // Unlike the error effect, nothing here resets successMsg. The effect therefore reruns only
    // when the message value differs from the previous one.
    LaunchedEffect(state.successMsg) {
        state.successMsg?.let {
            snackbarHostState.showSnackbar(it)
        }
    }

    // Zero content insets mean the Scaffold adds no system-bar padding of its own. The padding
    // value it passes down then only reflects its own slots.
    Scaffold(
        snackbarHost = { ExchangeSnackbarHost(snackbarHostState) },
        containerColor = CallaViaTheme.ex.card,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // ─── Header: title + summary ─────────────
            Column(modifier = Modifier.fillMaxWidth().background(CallaViaTheme.ex.card).padding(ExchangeStyle.Spacing.xxl)) {
                // The title is always shown, even while the summary is still null, so the header
                // never collapses to nothing.
                Text(
                    text = stringResource(R.string.earn_title),
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                // The summary block below exists only when state.summary is non-null. Without it,
                // the header holds just the title.
                Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.md))

                // Total assets section
                state.summary?.let { summary ->
                    Text(
                        text = stringResource(R.string.earn_screen_total_assets),
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.caption
                    )
                    // Both ends of the Row are bottom-aligned. The 4dp bottom padding on the small
                    // "USDT" label lifts it to sit roughly level with the bottom of the 28sp
                    // figure.
                    Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.xs))
                    Row(verticalAlignment = Alignment.Bottom) {
                        // Formatted with four decimals in the device's default locale. For
                        // example, 12.5 becomes "12.5000", or "12,5000" where the locale uses a
                        // comma separator.
                        Text(
                            text = "%.4f".format(summary.totalAsset),
                            color = CallaViaTheme.ex.textPrimary,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // Fixed 6dp gap between the amount and its currency label.
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = "USDT",
                            color = CallaViaTheme.ex.textSecondary,
                            fontSize = ExchangeStyle.Type.body,
                            modifier = Modifier.padding(bottom = 4.dp)
                        )
                    }

                    // Separates the total-assets line from the earnings pair beneath it.
                    Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.lg))

                    // Today + Total earnings
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(24.dp)
                    ) {
                        // Today's earnings column. Its plus sign is a literal prefix, not a sign
                        // derived from the value.
                        Column {
                            Text(
                                text = stringResource(R.string.earn_screen_today),
                                color = CallaViaTheme.ex.textSecondary,
                                fontSize = ExchangeStyle.Type.micro
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            // Six decimals with a literal "+" prepended. For example, 0.0001234
                            // renders as "+0.000123".
                            Text(
                                text = "+${"%.6f".format(summary.todayEarnings)}",
                                color = CallaViaTheme.ex.green,
                                fontSize = ExchangeStyle.Type.body,
                                fontWeight = FontWeight.Medium
                            )
                        }
                        // All-time earnings column. It uses the same six-decimal, plus-prefixed
                        // format as today's figure.
                        Column {
                            Text(
                                text = stringResource(R.string.earn_screen_total),
                                color = CallaViaTheme.ex.textSecondary,
                                fontSize = ExchangeStyle.Type.micro
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            Text(
                                text = "+${"%.6f".format(summary.totalEarnings)}",
                                color = CallaViaTheme.ex.green,
                                fontSize = ExchangeStyle.Type.body,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
            }

            // ─── Divider ─────────────────────────────────────
            HorizontalDivider(thickness = 0.5.dp, color = CallaViaTheme.ex.cardBorder)

            // ─── Product List ────────────────────────────────────────
            if (state.isLoading) {
                // While loading, the spinner fills the remaining space in place of the list, so no
                // stale products are shown alongside it.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = CallaViaTheme.ex.orange)
                }
            } else {
                // The user's own products from the summary take precedence. The public product
                // list is used only when there is no summary at all. A summary with an empty
                // product list still wins and shows nothing.
                val products = state.summary?.products ?: state.publicProducts
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // coinName is the item key, so each product's card state and position follow
                    // its coin across updates. Compose requires keys to be unique within a
                    // LazyColumn and throws if two products share a coinName.
                    items(products, key = { it.coinName }) { product ->
                        EarnProductCard(product = product, viewModel = viewModel)
                    }
                }
            }
        }

        // ─── Deposit Dialog ──────────────────────────────────────────
        if (state.showDeposit && state.selectedProduct != null) {
            // The null check in the enclosing condition guarantees a product here. Copying it to a
            // local lets the confirm lambda capture a fixed product rather than re-reading state.
            val product = state.selectedProduct!!
            // The dialog is composed inside the Scaffold content but after the column, so it only
            // exists while showDeposit is true. Dismissing removes it and discards its typed
            // amount.
            EarnActionDialog(
                product = product,
                isDeposit = true,
                onConfirm = { amount -> viewModel.deposit(product.coinName, amount) },
                onDismiss = { viewModel.dismiss() }
            )
        }

        // ─── Redeem Dialog ───────────────────────────────────────────
        if (state.showRedeem && state.selectedProduct != null) {
            // The redeem flag is checked independently of the deposit flag, so which dialog
            // appears depends entirely on which flag the view model sets.
            val product = state.selectedProduct!!
            EarnActionDialog(
                product = product,
                isDeposit = false,
                onConfirm = { amount -> viewModel.redeem(product.coinName, amount) },
                onDismiss = { viewModel.dismiss() }
            )
        }
    }
}

/**
 * Each card talks to the view model directly rather than through callbacks. Its buttons set the
 * selection and open the matching dialog.
 */
@Composable
private fun EarnProductCard(
    product: EarnProduct,
    viewModel: EarnViewModel
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.card)
    ) {
        Column(modifier = Modifier.padding(ExchangeStyle.Spacing.lg)) {
            // Row 1: coin name + APY
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Falls back to coinName when displayName is null, so every card has a title.
                Text(
                    text = product.displayName ?: product.coinName,
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.titleSmall,
                    fontWeight = FontWeight.Bold
                )
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = "APY",
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.micro
                    )
                    // Two decimals with a literal percent sign appended. For example, 5.127
                    // renders as "5.13%". No scaling is applied to the stored value.
                    Text(
                        text = "${"%.2f".format(product.apy)}%",
                        color = CallaViaTheme.ex.green,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.md))

            // Row 2: details
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The product's total balance, shown with six decimals. The redeem dialog uses the
                // same value as its maximum.
                Column {
                    Text(
                        text = stringResource(R.string.earn_screen_balance),
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.micro
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = "%.6f".format(product.totalBalance),
                        color = CallaViaTheme.ex.textPrimary,
                        fontSize = ExchangeStyle.Type.body
                    )
                }
                // Today's per-product earnings use the same plus-prefixed six-decimal format as
                // the header.
                Column {
                    Text(
                        text = stringResource(R.string.earn_screen_today_1dd1),
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.micro
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = "+${"%.6f".format(product.todayEarnings)}",
                        color = CallaViaTheme.ex.green,
                        fontSize = ExchangeStyle.Type.body
                    )
                }
                // End-aligned so the interest column lines up with the right edge, under the APY
                // figure.
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = stringResource(R.string.earn_screen_interest),
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.micro
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = "%.6f".format(product.accruedInterest),
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.body
                    )
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Row 3: Buttons
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // selectProduct must run before showDeposit. The deposit dialog opens only when
                // both a selected product and the deposit flag are present.
                Button(
                    onClick = {
                        viewModel.selectProduct(product)
                        viewModel.showDeposit()
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = CallaViaTheme.ex.orange),
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 10.dp)
                ) {
                    Text(
                        text = stringResource(R.string.earn_screen_deposit),
                        color = Color.White,
                        fontSize = ExchangeStyle.Type.caption,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The same selection-then-flag order as the deposit button, but it opens the
                // redeem dialog.
                OutlinedButton(
                    onClick = {
                        viewModel.selectProduct(product)
                        viewModel.showRedeem()
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, CallaViaTheme.ex.orange),
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 10.dp)
                ) {
                    Text(
                        text = stringResource(R.string.earn_screen_redeem),
                        color = CallaViaTheme.ex.orange,
                        fontSize = ExchangeStyle.Type.caption,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

// ─── Deposit / Redeem Dialog ────────────────────────────────────────────────
@Composable
private fun EarnActionDialog(
    product: EarnProduct,
    isDeposit: Boolean,
    onConfirm: (Double) -> Unit,
    onDismiss: () -> Unit
) {
    // Holds the raw text the user types. On Confirm the text is trimmed, a comma becomes a dot,
    // and it is parsed as a Double, so " 1,5 " gives 1.5. Text that does not parse makes Confirm
    // do nothing, and the dialog stays open.
    var amount by remember { mutableStateOf("") }

    // Both format strings receive the coin name as their only argument.
    val title = if (isDeposit)
        stringResource(R.string.earn_dialog_deposit_format, product.coinName)
    else
        stringResource(R.string.earn_dialog_redeem_format, product.coinName)

    // Deposits are bounded by the spot balance and redemptions by the earn balance. This value
    // feeds only the "available" caption and the fill-all shortcut; Confirm does not compare the
    // parsed amount against it.
    val maxAmount = if (isDeposit) product.spotAvailable else product.totalBalance

    // The custom dialog takes separate content and button slots. Dismissing from outside and the
    // Cancel button both route to the same onDismiss.
    ExchangeCustomDialog(
        onDismiss = onDismiss,
        title = title,
        content = {
            // Available amount
            Text(
                text = stringResource(R.string.earn_available_format, "%.6f".format(maxAmount), product.coinName),
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.caption
            )

            if (isDeposit) {
                // The minimum-deposit hint appears only in deposit mode. Redeem shows just the
                // available amount.
                Spacer(modifier = Modifier.height(2.dp))
                // The minimum is inserted via toString rather than a fixed decimal format, so its
                // digits appear exactly as the value prints.
                Text(
                    text = stringResource(R.string.earn_min_deposit_format, product.minDeposit.toString()),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.micro
                )
            }

            Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.md))

            OutlinedTextField(
                value = amount,
                onValueChange = { amount = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = {
                    Text(
                        text = "0.00",
                        color = CallaViaTheme.ex.textSecondary
                    )
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = CallaViaTheme.ex.orange,
                    unfocusedBorderColor = CallaViaTheme.ex.cardBorder,
                    focusedTextColor = CallaViaTheme.ex.textPrimary,
                    unfocusedTextColor = CallaViaTheme.ex.textPrimary,
                    focusedContainerColor = CallaViaTheme.ex.card,
                    unfocusedContainerColor = CallaViaTheme.ex.card,
                    cursorColor = CallaViaTheme.ex.orange
                )
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = stringResource(R.string.earn_all),
                modifier = Modifier.clickable {
                    // Locale-independent so the value parses back with toDoubleOrNull
                    amount = "%.6f".format(Locale.US, maxAmount)
                },
                color = CallaViaTheme.ex.orange,
                fontSize = ExchangeStyle.Type.caption,
                fontWeight = FontWeight.Medium
            )
        },
        buttons = {
            PillCtaButton(
                text = stringResource(R.string.earn_screen_confirm),
                onClick = {
                    val d = amount.trim().replace(',', '.').toDoubleOrNull()
                    if (d != null) onConfirm(d)
                }
            )
            Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.sm))
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The cancel label comes from a shared string resource rather than an
                // earn-specific one.
                Text(
                    text = stringResource(R.string.phone_cancel),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.body
                )
            }
        }
    )
}
