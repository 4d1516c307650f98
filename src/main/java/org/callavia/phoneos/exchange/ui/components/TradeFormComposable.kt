/*
 * Renders a spot buy or sell order form as stateless Compose UI. The caller owns the price, amount
 * and order-type values and gets every edit back through callbacks; the form only parses those
 * strings into numbers for display, quick-fill and the submit check. SpotTradeForm lays out the
 * order-type chips, available balance, price and amount inputs, percentage quick-fill row, total
 * and submit button, and builds the inputs with TradeInput and the chips with OrderTypeChip.
 * TradeInput passes typed text up only when it is digits with at most one dot. All derived values
 * are recomputed from the parameters on each recomposition, so nothing is kept between calls.
 */
package org.callavia.phoneos.exchange.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlin.math.pow
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.TypographyTokens
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Spot trade form — buy or sell with limit or market order.
 *
 * Features quick-fill percentage buttons (25%, 50%, 75%, 100%)
 * which calculate the order amount from the available balance.
 */
@Composable
fun SpotTradeForm(
    isBuy: Boolean,
    price: String,
    amount: String,
    availableBalance: Double,
    baseSymbol: String,
    quoteSymbol: String,
    priceDecimals: Int,
    volumeDecimals: Int,
    isMarketOrder: Boolean = false,
    onPriceChange: (String) -> Unit,
    onAmountChange: (String) -> Unit,
    onOrderTypeChange: (Boolean) -> Unit,
    onSubmit: () -> Unit,
    isLoading: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Buy and sell share one layout, and this colour alone tints the submit button. Text that does
    // not parse as a number, such as "" or ".", counts as 0.0, so the total becomes 0 and submit
    // stays disabled.
    val accentColor = if (isBuy) CallaViaTheme.ex.green else CallaViaTheme.ex.red
    val priceNum = price.toDoubleOrNull() ?: 0.0
    val amountNum = amount.toDoubleOrNull() ?: 0.0
    val total = priceNum * amountNum

    Column(
        modifier = modifier
            .background(CallaViaTheme.ex.card)
            .padding(ExchangeStyle.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each chip reports a fixed order type rather than toggling, so tapping the chip that
            // is already selected sends the same value again; which chip is highlighted comes only
            // from isMarketOrder.
            OrderTypeChip(
                text = stringResource(R.string.trade_form_limit),
                selected = !isMarketOrder,
                onClick = { onOrderTypeChange(false) }
            )
            OrderTypeChip(
                text = stringResource(R.string.trade_form_market),
                selected = isMarketOrder,
                onClick = { onOrderTypeChange(true) }
            )
        }

        // Buying spends the quote currency, so the balance uses priceDecimals and quoteSymbol.
        // Selling spends the base currency, so it uses volumeDecimals and baseSymbol. For example,
        // selling with balance 1.5 and volumeDecimals 4 shows 1.5000 in the base symbol.
        Text(
            text = stringResource(
                R.string.trade_form_avail_format,
                String.format("%.${if (isBuy) priceDecimals else volumeDecimals}f", availableBalance),
                if (isBuy) quoteSymbol else baseSymbol
            ),
            color = CallaViaTheme.ex.textTertiary,
            fontSize = ExchangeStyle.Type.caption
        )

        if (!isMarketOrder) {
            TradeInput(
                value = price,
                label = stringResource(R.string.trade_form_price),
                suffix = quoteSymbol,
                onValueChange = onPriceChange,
                onIncrement = {
                    val tick = 1.0 / 10.0.pow(priceDecimals.toDouble())
                    onPriceChange(String.format(Locale.US, "%.${priceDecimals}f", priceNum + tick))
                },
                onDecrement = {
                    val tick = 1.0 / 10.0.pow(priceDecimals.toDouble())
                    if (priceNum > tick)
                        onPriceChange(String.format(Locale.US, "%.${priceDecimals}f", priceNum - tick))
                }
            )
        }

        // The amount is always in base units and has no stepper, because no increment or decrement
        // callback is passed.
        TradeInput(
            value = amount,
            label = stringResource(R.string.trade_form_amount),
            suffix = baseSymbol,
            onValueChange = onAmountChange
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each button fills the amount with a share of the available balance. When buying with
            // a positive price, that share of quote balance is divided by the price: 25% of 1000
            // at price 50 gives 250 / 50 = 5. Otherwise the share is taken directly: selling 50%
            // of 2 gives 1.
            listOf(25, 50, 75, 100).forEach { pct ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .background(CallaViaTheme.ex.card, RoundedCornerShape(6.dp))
                        .border(1.dp, CallaViaTheme.ex.cardBorder, RoundedCornerShape(6.dp))
                        .clickable {
                            // A zero or negative balance makes the click do nothing, so the amount
                            // field is left as it was.
                            if (availableBalance > 0) {
                                // BigDecimal.valueOf goes through the double's decimal string, and
                                // toPlainString avoids exponent notation, so small fills stay in a
                                // form the input accepts. For example, 0.123456 with
                                // volumeDecimals 4 becomes "0.1234".
                                val fill = if (isBuy && priceNum > 0) {
                                    (pct * availableBalance / 100) / priceNum
                                } else {
                                    pct * availableBalance / 100
                                }
                                // The fill is rounded down to volumeDecimals places before it is sent
                                // back as text.
                                onAmountChange(
                                    BigDecimal.valueOf(fill)
                                        .setScale(volumeDecimals, RoundingMode.DOWN)
                                        .toPlainString()
                                )
                            }
                        }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The label is built from the same pct that drives the fill, so the text and
                    // the behaviour always match.
                    Text(
                        text = "$pct%",
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.caption
                    )
                }
            }
        }

        // The total is price times amount and appears only for limit orders. For example, 50.5 × 2
        // shows 101.00 with priceDecimals 2.
        if (!isMarketOrder) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = stringResource(R.string.trade_form_composable_total),
                    color = CallaViaTheme.ex.textTertiary,
                    fontSize = ExchangeStyle.Type.caption
                )
                Text(
                    text = "${String.format("%.${priceDecimals}f", total)} $quoteSymbol",
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.caption
                )
            }
        }

        // A market order needs only a positive amount, while a limit order also needs a positive
        // price. Any loading state disables the button so the order cannot be submitted twice.
        val enabled = !isLoading && (isMarketOrder || priceNum > 0) && amountNum > 0
        // While disabled, the button keeps the buy or sell colour at 30% alpha, so the side stays
        // recognisable.
        Button(
            onClick = onSubmit,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = enabled,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = accentColor,
                disabledContainerColor = accentColor.copy(alpha = 0.3f)
            )
        ) {
            // The spinner replaces the label while loading, and the button stays the same height.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = CallaViaTheme.ex.textPrimary,
                    strokeWidth = 2.dp
                )
            } else {
                // Both labels insert the base symbol into a string resource, so the trade side
                // decides only which resource is used.
                val label = if (isBuy)
                    stringResource(R.string.trade_form_buy_format, baseSymbol)
                else
                    stringResource(R.string.trade_form_sell_format, baseSymbol)
                Text(
                    text = label,
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.body,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Lays out one bordered row: an optional minus button, the text field, the suffix symbol, and an
 * optional plus button. Each button appears only when its callback is non-null. The value shown
 * always comes from the caller, so this field holds no text of its own.
 */
@Composable
private fun TradeInput(
    value: String,
    label: String,
    suffix: String,
    onValueChange: (String) -> Unit,
    onIncrement: (() -> Unit)? = null,
    onDecrement: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(CallaViaTheme.ex.card, RoundedCornerShape(8.dp))
            .border(1.dp, CallaViaTheme.ex.cardBorder, RoundedCornerShape(8.dp))
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (onDecrement != null) {
            IconButton(
                onClick = onDecrement,
                modifier = Modifier.size(36.dp)
            ) {
                Text(
                    "-",
                    color = CallaViaTheme.ex.textTertiary,
                    fontSize = TypographyTokens.BodyLarge
                )
            }
        }

        // Edits are forwarded only if they are empty or digits with at most one dot, such as
        // "12.", ".5" or ".". A minus sign, a comma, an exponent or a second dot is dropped, and
        // the field keeps the caller's previous value.
        OutlinedTextField(
            value = value,
            onValueChange = {
                if (it.isEmpty() || it.matches(Regex("^\\d*\\.?\\d*$"))) {
                    onValueChange(it)
                }
            },
            modifier = Modifier.weight(1f),
            textStyle = LocalTextStyle.current.copy(
                fontSize = ExchangeStyle.Type.body
            ),
            placeholder = {
                Text(
                    label,
                    color = CallaViaTheme.ex.textTertiary,
                    fontSize = ExchangeStyle.Type.bodySmall
                )
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = CallaViaTheme.ex.textPrimary,
                unfocusedTextColor = CallaViaTheme.ex.textPrimary,
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent,
                cursorColor = CallaViaTheme.ex.orange
            )
        )
        // The suffix names the unit of the field, which is the quote symbol for price and the base
        // symbol for amount.
        Text(
            suffix,
            color = CallaViaTheme.ex.textTertiary,
            fontSize = ExchangeStyle.Type.caption,
            modifier = Modifier.padding(end = 8.dp)
        )

        if (onIncrement != null) {
            IconButton(
                onClick = onIncrement,
                modifier = Modifier.size(36.dp)
            ) {
                Text(
                    "+",
                    color = CallaViaTheme.ex.textTertiary,
                    fontSize = TypographyTokens.BodyLarge
                )
            }
        }
    }
}

/**
 * A selected chip is filled orange with no border. An unselected chip uses the card colour with a
 * border, and applying then with an empty Modifier leaves the chain unchanged in the selected
 * case.
 */
@Composable
private fun OrderTypeChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .background(
                if (selected) CallaViaTheme.ex.orange else CallaViaTheme.ex.card,
                RoundedCornerShape(6.dp)
            )
            .then(
                if (!selected) Modifier.border(1.dp, CallaViaTheme.ex.cardBorder, RoundedCornerShape(6.dp))
                else Modifier
            )
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        // Selection also changes the text colour and weight, so the chosen type still stands out
        // without relying on the fill colour.
        Text(
            text = text,
            color = if (selected) CallaViaTheme.ex.textPrimary else CallaViaTheme.ex.textTertiary,
            fontSize = ExchangeStyle.Type.caption,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal
        )
    }
}
