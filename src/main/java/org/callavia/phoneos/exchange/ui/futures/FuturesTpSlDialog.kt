/*
 * Shows a dialog for editing the take-profit and stop-loss prices of a futures position, with a
 * live estimated P&L under each price field. The two fields' text lives in remembered state
 * strings. On each recomposition that text is parsed, passed through calcPnl, and the results
 * drive the supporting text. The preset chips overwrite both strings at once, using the entry
 * price and leverage. Confirm passes the parsed prices to onConfirm, while Cancel and dismissal
 * call onDismiss.
 */
package org.callavia.phoneos.exchange.ui.futures

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.ui.screen.components.ExchangeCustomDialog
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme
import java.util.Locale

@Composable
fun TpSlDialog(
    positionId: String,
    symbol: String,
    side: String,
    entryPrice: Double,
    quantity: Double,
    leverage: Int,
    currentTp: Double?,
    currentSl: Double?,
    onConfirm: (tp: Double?, sl: Double?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Seeded once from currentTp; remember has no keys, so a later change to currentTp does not
    // refill the field. A null currentTp starts the field empty.
    var tpText by remember { mutableStateOf(currentTp?.let { fmt(it) } ?: "") }
    var slText by remember { mutableStateOf(currentSl?.let { fmt(it) } ?: "") }

    // Matching is case-insensitive, so "LONG" or "Buy" count as long; any other side string,
    // including an unknown one, is treated as short.
    val isLong = side.lowercase() in listOf("long", "buy", "1")

    // Blank or unparseable text gives null here. The Confirm button passes these nullable values
    // straight to onConfirm, so an empty field reaches the caller as null.
    val tpPrice = tpText.toDoubleOrNull()
    val slPrice = slText.toDoubleOrNull()

    // Returns null when no exit price parses, which hides that field's P&L line.
    fun calcPnl(exit: Double?): Double? {
        if (exit == null) return null
        // The price move is scaled by both quantity and leverage; the short branch flips the sign
        // so a falling price is profit. Example: long, entry 100, exit 110, quantity 2, leverage 5
        // gives 10 × 2 × 5 = 100.
        return if (isLong) (exit - entryPrice) * quantity * leverage
        else (entryPrice - exit) * quantity * leverage
    }

    val tpPnl = calcPnl(tpPrice)
    val slPnl = calcPnl(slPrice)

    ExchangeCustomDialog(
        onDismiss = onDismiss,
        title = "TP/SL Settings",
        subtitle = "$symbol ${if (isLong) "Long" else "Short"} ${leverage}x",
        content = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Entry price label
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        "Entry Price",
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.caption,
                    )
                    Text(
                        fmt(entryPrice),
                        color = CallaViaTheme.ex.textPrimary,
                        fontSize = ExchangeStyle.Type.caption,
                        fontWeight = FontWeight.Medium,
                    )
                }
                Divider(color = CallaViaTheme.ex.cardBorder)

                // TP Section
                Text(
                    "Take Profit",
                    color = CallaViaTheme.ex.green,
                    fontSize = ExchangeStyle.Type.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                )
                // Every keystroke updates tpText, which re-parses tpPrice and recomputes tpPnl on
                // the next recomposition.
                OutlinedTextField(
                    value = tpText,
                    onValueChange = { tpText = it },
                    label = { Text("TP Price") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth(),
                    supportingText = {
                        if (tpPnl != null) {
                            // The percentage is taken against entry price times quantity, without
                            // leverage. With the example above, 100 / (100 × 2) × 100 = 50%. A
                            // non-positive entry price shows 0.0 instead of dividing.
                            val pct = if (entryPrice > 0) tpPnl / (entryPrice * quantity) * 100 else 0.0
                            // Negative values already carry a minus sign from formatting, so only
                            // positives get an explicit "+".
                            val sign = if (tpPnl >= 0) "+" else ""
                            Text(
                                "Est. P&L: $sign${"%.4f".format(tpPnl)} (${"%.1f".format(pct)}%)",
                                color = if (tpPnl >= 0) CallaViaTheme.ex.green else CallaViaTheme.ex.red,
                                fontSize = ExchangeStyle.Type.captionSmall,
                            )
                        }
                    },
                )

                // SL Section
                Text(
                    "Stop Loss",
                    color = CallaViaTheme.ex.red,
                    fontSize = ExchangeStyle.Type.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                )
                OutlinedTextField(
                    value = slText,
                    onValueChange = { slText = it },
                    label = { Text("SL Price") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth(),
                    supportingText = {
                        if (slPnl != null) {
                            // Same formula as the take-profit percentage, applied to the stop-loss
                            // estimate.
                            val pct = if (entryPrice > 0) slPnl / (entryPrice * quantity) * 100 else 0.0
                            val sign = if (slPnl >= 0) "+" else ""
                            Text(
                                "Est. P&L: $sign${"%.4f".format(slPnl)} (${"%.1f".format(pct)}%)",
                                color = if (slPnl >= 0) CallaViaTheme.ex.green else CallaViaTheme.ex.red,
                                fontSize = ExchangeStyle.Type.captionSmall,
                            )
                        }
                    },
                )

                // Quick presets
                Text(
                    "Quick Presets",
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.captionSmall,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Each chip sets both targets from the same percentage. The whole number is
                    // used as the label, so 5.0 reads "5%".
                    for (pct in listOf(1.0, 2.0, 5.0, 10.0)) {
                        val label = "${pct.toInt()}%"
                        AssistChip(
                            onClick = {
                                if (isLong) {
                                    // The take-profit moves by the full percentage from entry. The
                                    // stop-loss moves by that percentage divided by leverage.
                                    // Example: long, entry 200, 5%, leverage 10 gives TP 210.00
                                    // and SL 200 × (1 − 0.005) = 199.00.
                                    tpText = fmt(entryPrice * (1 + pct / 100))
                                    slText = fmt(entryPrice * (1 - pct / 100 / leverage))
                                } else {
                                    // For shorts the directions swap: the take-profit sits below
                                    // entry and the stop-loss above it.
                                    tpText = fmt(entryPrice * (1 - pct / 100))
                                    slText = fmt(entryPrice * (1 + pct / 100 / leverage))
                                }
                            },
                            label = { Text(label, fontSize = ExchangeStyle.Type.captionSmall) },
                        )
                    }
                }
            }
        },
        buttons = {
            PillCtaButton(
                text = "Confirm",
                onClick = { onConfirm(tpPrice, slPrice) },
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Cancel")
            }
        },
    )
}

// -- Helpers --------------------------------------------------------------

private fun fmt(v: Double): String = when {
    v >= 100 -> "%.2f".format(Locale.ROOT, v)
    v >= 1 -> "%.4f".format(Locale.ROOT, v)
    else -> "%.6f".format(Locale.ROOT, v)
}
