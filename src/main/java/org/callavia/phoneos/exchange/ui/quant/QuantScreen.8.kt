package org.callavia.phoneos.exchange.ui.quant

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.quant.model.QuantPresetBean
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Page for starting a quant preset: pair picker, investment amount, balance check, risk
 * confirmation and Start button. Selection and amount live in the view model. Only the risk tick
 * and the sheet visibility are local.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CreatePage(
    state: QuantViewModel.QuantUiState,
    vm: QuantViewModel,
    preset: QuantPresetBean?,
    onBack: () -> Unit,
) {
    // Auto-select the first available pair when the pairs change and nothing is selected yet.
    LaunchedEffect(state.availablePairs) {
        // Only fills an empty selection, so a refreshed pair list never overrides the user's
        // choice. With no pairs, nothing is selected and the row shows "--".
        if (state.selectedSymbol == null) {
            state.availablePairs.firstOrNull()?.let { vm.selectSymbol(it) }
        }
    }
    // Kept with rememberSaveable so the risk confirmation survives configuration changes. The
    // sheet flag below uses plain remember, so an open sheet closes on recreation.
    var riskChecked by rememberSaveable { mutableStateOf(false) }
    var showPairSheet by remember { mutableStateOf(false) }

    // A preset passed in takes priority. Otherwise the first loaded preset is used. When both are
    // absent the header is hidden and Start stays disabled.
    val p = preset ?: state.presets.firstOrNull()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = ExchangeStyle.Spacing.lg, vertical = 0.dp)
    ) {
        BackRow(onBack)

        // Preset header: name (or type) + description
        if (p != null) {
            // Falls back from name to type to "--", so the title is never blank.
            Text(
                p.name ?: p.type ?: "--",
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.titleLarge,
                fontWeight = FontWeight.Bold
            )
            val desc = p.description
            if (desc != null) {
                Text(
                    desc,
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.caption
                )
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.md))
        }

        // Pair selector
        Text(
            stringResource(R.string.quant_v2_select_pair),
            color = SECTION_GRAY,
            fontSize = ExchangeStyle.Type.caption
        )
        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

        // Tappable pair row (the whole row opens the sheet)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(ExchangeStyle.cardRadius))
                .background(CallaViaTheme.ex.card)
                .border(
                    width = ExchangeStyle.cardBorderWidth,
                    color = CallaViaTheme.ex.cardBorder,
                    shape = RoundedCornerShape(ExchangeStyle.cardRadius)
                )
                .clickable { showPairSheet = true }
                .padding(horizontal = ExchangeStyle.Spacing.md, vertical = ExchangeStyle.Spacing.md)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    state.selectedSymbol ?: "--",
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.body,
                    fontWeight = FontWeight.SemiBold
                )
                Icon(
                    Icons.Filled.KeyboardArrowDown,
                    contentDescription = null,
                    tint = CallaViaTheme.ex.textSecondary,
                )
            }
        }

        // Bottom-sheet pair picker
        if (showPairSheet) {
            // The sheet state is created inside the conditional, so each opening starts from a
            // fresh state.
            ModalBottomSheet(
                onDismissRequest = { showPairSheet = false },
                sheetState = rememberModalBottomSheetState(),
                containerColor = CallaViaTheme.ex.card,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(bottom = ExchangeStyle.Spacing.xxl)
                ) {
                    Text(
                        stringResource(R.string.quant_v2_select_pair),
                        color = SECTION_GRAY,
                        fontSize = ExchangeStyle.Type.bodySmall,
                        modifier = Modifier.padding(horizontal = ExchangeStyle.Spacing.lg, vertical = ExchangeStyle.Spacing.sm),
                    )
                    // The list keeps the order of availablePairs. The current pair is marked by
                    // colour and a tick.
                    for (sym in state.availablePairs) {
                        val isSelected = sym == state.selectedSymbol
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { vm.selectSymbol(sym); showPairSheet = false }
                                .padding(horizontal = ExchangeStyle.Spacing.lg, vertical = ExchangeStyle.Spacing.md),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text(
                                sym,
                                color = if (isSelected) CallaViaTheme.ex.orange
                                else CallaViaTheme.ex.textPrimary,
                                fontSize = ExchangeStyle.Type.body,
                                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                            )
                            if (isSelected) {
                                Text("✓", color = CallaViaTheme.ex.orange, fontSize = ExchangeStyle.Type.body)
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.md))

        // Investment amount field
        OutlinedTextField(
            value = state.investmentInput,
            onValueChange = vm::updateInvestment,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(stringResource(R.string.quant_v2_investment)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        Spacer(Modifier.height(ExchangeStyle.Spacing.xs))

        // Balance line: "Available: X quoteCoin" + insufficient warning
        val inputAmount = state.investmentInput.toDoubleOrNull()
        // Compares the parsed input with the balance. With a balance of 100, "150" is
        // insufficient, while "100" and "abc" are not.
        val insufficient = inputAmount != null && inputAmount > state.quoteBalance
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                stringResource(R.string.quant_v2_available),
                color = SECTION_GRAY,
                fontSize = ExchangeStyle.Type.caption,
            )
            // With no quote coin the amount is followed by an empty unit. The amount turns red
            // when the input exceeds it.
            Text(
                "${fmtMoney(state.quoteBalance)} ${state.quoteCoin ?: ""}",
                color = if (insufficient) CallaViaTheme.ex.red else CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.caption,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The warning appears only for a parsed amount above the balance, matching the Start
        // check.
        if (insufficient) {
            Spacer(Modifier.height(2.dp))
            Text(
                stringResource(R.string.quant_v2_insufficient),
                color = CallaViaTheme.ex.red,
                fontSize = ExchangeStyle.Type.caption,
            )
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.md))

        // Risk info + confirm checkbox inside a white card
        WhiteCard {
            Column(modifier = Modifier.padding(ExchangeStyle.Spacing.lg)) {
                Text(
                    stringResource(R.string.quant_v2_risk_note),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.caption,
                    lineHeight = 18.sp,
                )
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                // The whole row toggles the box, not just the checkbox, so tapping the label also
                // confirms.
                Row(
                    modifier = Modifier
                        .clickable { riskChecked = !riskChecked },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Checkbox(
                        checked = riskChecked,
                        onCheckedChange = { riskChecked = it },
                        colors = CheckboxDefaults.colors(checkedColor = CallaViaTheme.ex.orange),
                    )
                    Text(
                        stringResource(R.string.quant_v2_risk_confirm),
                        color = CallaViaTheme.ex.textPrimary,
                        fontSize = ExchangeStyle.Type.bodySmall,
                    )
                }
            }
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.md))

        // Start button — pill CTA
        val startLabel = stringResource(R.string.quant_v2_start_btn)
        // Start needs all four: no request in flight, risk box ticked, a preset to start, and an
        // amount not above the balance. An empty or unparseable amount never counts as
        // insufficient, so it does not block the button here.
        val startEnabled = !state.busy && riskChecked && p != null && !insufficient
        PillCtaButton(
            text = startLabel,
            onClick = { if (p != null) vm.requestStart(p) },
            enabled = startEnabled,
            loading = state.busy,
        )

        Spacer(Modifier.height(ExchangeStyle.Spacing.xl))
    }
}

private val SECTION_GRAY = Color(0xFF888F98)  // section label color
