/*
 * Shows a form for moving an amount of one coin between the spot, futures and earn accounts, and
 * sends it to InternalTransferViewModel.transfer. The chosen accounts and the typed amount live in
 * local remembered state. Loading, success and error come from the view model's state flow. The
 * From and To chip handlers reassign the other side whenever both would match, and the swap button
 * exchanges two different keys, so the two keys stay different. The confirm button is enabled only
 * when nothing is loading, the parsed amount is above zero and the accounts differ.
 */
package org.callavia.phoneos.exchange.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.orangeCta

/**
 * Callers pass an optional coin name and a back callback; the view model is supplied by Hilt
 * unless a caller injects one.
 */
@Composable
fun InternalTransferScreen(
    coinName: String?,
    onBack: () -> Unit,
    viewModel: InternalTransferViewModel = hiltViewModel()
) {
    // A null coin name falls back to "SUSD". That same value is both shown in the coin card and
    // passed to transfer, so the display and the request always agree.
    val coin = coinName ?: "SUSD"
    // The amount is kept as raw text so partial input such as "1." can stay in the field; it is
    // parsed to a Double only where it is checked and sent. Plain remember keeps these values
    // across recompositions but not across a configuration change.
    var amount by remember { mutableStateOf("") }
    // These keys must match the first elements of the accounts pairs below. The starting pair,
    // spot to futures, is already a valid choice.
    var fromAccount by remember { mutableStateOf("spot") }
    var toAccount by remember { mutableStateOf("futures") }
    // Collecting the flow as state recomposes the screen whenever the view model publishes a new
    // value.
    val state by viewModel.state.collectAsState()

    // The insets padding comes before imePadding and the inner padding, so the content stays clear
    // of the system bars and of the soft keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CallaViaTheme.ex.card)
            .windowInsetsPadding(WindowInsets.systemBars)
            .imePadding()
            .padding(ExchangeStyle.Spacing.lg)
    ) {
        // Top bar
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back only calls onBack; the form state is not cleared here.
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = CallaViaTheme.ex.textPrimary
                )
            }
            Text(
                text = stringResource(R.string.internal_title),
                fontSize = ExchangeStyle.Type.titleLarge,
                color = CallaViaTheme.ex.textPrimary,
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.xl))

        // Coin Card
        Card(
            colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.card),
            shape = RoundedCornerShape(12.dp)
        ) {
            Column(
                modifier = Modifier.padding(ExchangeStyle.Spacing.lg),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = stringResource(R.string.internal_coin_label),
                    fontSize = ExchangeStyle.Type.caption,
                    color = CallaViaTheme.ex.textSecondary
                )
                Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.xs))
                // Shows the defaulted coin, so "SUSD" appears when no name was given.
                Text(
                    text = coin,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = CallaViaTheme.ex.textPrimary
                )
            }
        }

        Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.lg))

        // Transfer Panel Card
        Card(
            colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.card),
            shape = RoundedCornerShape(12.dp)
        ) {
            Column(
                modifier = Modifier.padding(ExchangeStyle.Spacing.lg),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                // Each pair holds a stable key, which is compared and sent to the view model, and
                // a localized label, which is only displayed. Because there are three entries, a
                // different key always exists for the first lookups below.
                val accounts = listOf(
                    "spot" to stringResource(R.string.internal_account_spot),
                    "futures" to stringResource(R.string.internal_account_futures),
                    "earn" to stringResource(R.string.internal_account_earn)
                )
                // From selector
                Text(
                    text = stringResource(R.string.internal_from_label),
                    fontSize = ExchangeStyle.Type.caption,
                    color = CallaViaTheme.ex.textSecondary
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Picking a From account that equals the current To moves To to the first
                    // other account in list order. For example, with spot to futures, tapping
                    // futures under From gives futures to spot.
                    accounts.forEach { (key, label) ->
                        FilterChip(
                            selected = fromAccount == key,
                            onClick = {
                                fromAccount = key
                                if (toAccount == key) toAccount = accounts.first { it.first != key }.first
                            },
                            label = {
                                Text(
                                    text = label,
                                    fontSize = ExchangeStyle.Type.captionSmall,
                                    color = if (fromAccount == key) CallaViaTheme.ex.orange else CallaViaTheme.ex.textSecondary
                                )
                            },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = CallaViaTheme.ex.chipBg,
                                labelColor = CallaViaTheme.ex.textSecondary,
                                selectedContainerColor = CallaViaTheme.ex.orange.copy(alpha = 0.18f),
                                selectedLabelColor = CallaViaTheme.ex.orange
                            )
                        )
                    }
                }

                // Swap direction icon
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    // Exchanges the two selections through a temporary variable. Since they
                    // differed before the swap, they still differ after it.
                    IconButton(onClick = {
                        val tmp = fromAccount
                        fromAccount = toAccount
                        toAccount = tmp
                    }) {
                        // Only the icon is shown, so the content description is what accessibility
                        // services announce for this button.
                        Icon(
                            imageVector = Icons.Default.SwapVert,
                            contentDescription = "Swap accounts",
                            tint = CallaViaTheme.ex.orange
                        )
                    }
                }

                // To selector
                Text(
                    text = stringResource(R.string.internal_to_label),
                    fontSize = ExchangeStyle.Type.caption,
                    color = CallaViaTheme.ex.textSecondary
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Mirrors the From row. For example, with spot to futures, tapping spot under
                    // To sets To to spot and moves From to futures, the first key that is not
                    // spot.
                    accounts.forEach { (key, label) ->
                        FilterChip(
                            selected = toAccount == key,
                            onClick = {
                                toAccount = key
                                if (fromAccount == key) fromAccount = accounts.first { it.first != key }.first
                            },
                            label = {
                                Text(
                                    text = label,
                                    fontSize = ExchangeStyle.Type.captionSmall,
                                    color = if (toAccount == key) CallaViaTheme.ex.orange else CallaViaTheme.ex.textSecondary
                                )
                            },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = CallaViaTheme.ex.chipBg,
                                labelColor = CallaViaTheme.ex.textSecondary,
                                selectedContainerColor = CallaViaTheme.ex.orange.copy(alpha = 0.18f),
                                selectedLabelColor = CallaViaTheme.ex.orange
                            )
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.lg))

        // Amount input
        OutlinedTextField(
            value = amount,
            onValueChange = { amount = it.filter { c -> c.isDigit() || c == '.' } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Amount") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        )

        Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.lg))

        // Confirm button
        val amountVal = amount.toDoubleOrNull() ?: 0.0
        // Empty text, ".", or text that does not parse gives 0.0 and disables the button. For
        // example, "0.5" gives 0.5 and enables it, provided nothing is loading and the accounts
        // differ.
        val canConfirm = !state.isLoading && amountVal > 0.0 && fromAccount != toAccount

        // The click handler parses the text again instead of reusing amountVal. The 0.0 fallback
        // is only reachable if the button was enabled, which needs a positive parse, so the
        // fallback should not be hit in practice.
        Button(
            onClick = {
                viewModel.transfer(coin, fromAccount, toAccount, amount.toDoubleOrNull() ?: 0.0)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = canConfirm,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = orangeCta)
        ) {
            // While a request is running, a small spinner replaces the label. The button is also
            // disabled then through canConfirm, which blocks a second submit.
            if (state.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = CallaViaTheme.ex.textPrimary,
                    strokeWidth = 2.dp
                )
            } else {
                Text(
                    text = stringResource(R.string.internal_confirm),
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // Success message
        state.success?.let { success ->
            Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.sm))
            // Shown in green whenever the state carries a success text. It is independent of the
            // error text below, so the two are rendered separately.
            Text(
                text = success,
                fontSize = ExchangeStyle.Type.bodySmall,
                color = CallaViaTheme.ex.green
            )
        }

        // Error message
        state.error?.let { error ->
            Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.sm))
            // Shown in red whenever the state carries an error text. The form fields are left as
            // they are, so the user can change the values and submit again.
            Text(
                text = error,
                fontSize = ExchangeStyle.Type.bodySmall,
                color = CallaViaTheme.ex.red
            )
        }
    }
}
