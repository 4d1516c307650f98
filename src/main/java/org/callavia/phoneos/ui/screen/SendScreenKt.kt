/*
 * Builds pieces of the send screen: an amount editor, a confirm action and small styled wrappers.
 * amountCard reads and writes the caller's amount MutableState, so typed input and the quick-fill
 * chips edit the same string, and the caller sees every change. The chips turn a share of
 * balanceNum into text through formatAmount. confirmSend clears focus first, then launches
 * confirmSendAddress in the caller's scope, passing on the states and the callback unchanged.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.CallaViaTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale
import org.callavia.phoneos.wallet.AddressBookManager
import org.callavia.phoneos.wallet.FeeService
import org.callavia.phoneos.wallet.FeeTier

// Amount column of the send screen: the amount field, the fiat estimate and the quick-fill chips.
@Composable
internal fun amountCard(
  asset: SendAsset,
  amount: MutableState<String>,
  usdValue: Double,
  balanceNum: Double,
) {
  Column(
    modifier = Modifier.padding(horizontal = 16.dp, vertical = 18.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Hero amount field
    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.Bottom,
      horizontalArrangement = Arrangement.SpaceBetween,
    ) {
      // weight(1f) gives the field all width the symbol label leaves, so the symbol stays at the
      // right end of the row.
      Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
        // The field shows amount.value directly, so a write from a chip or the filter below is
        // what appears on screen.
        BasicTextField(
          value = amount.value,
          onValueChange = { raw ->
            // Keep only digits and the decimal point
            val filtered = raw.filter { it.isDigit() || it == '.' }
            amount.value = filtered
          },
          textStyle = TextStyle(
            color = CallaViaTheme.ex.textPrimary,
            fontSize = 36.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
          ),
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
          singleLine = true,
          decorationBox = { inner ->
            if (amount.value.isEmpty()) {
              // The placeholder is drawn only while the string is empty and before inner(), so the
              // cursor draws over it; formatAmount returning "" for zero leads here too.
              Text(
                text = "0.00",
                color = CallaViaTheme.ex.textTertiary,
                fontSize = 36.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
              )
            }
            inner()
          },
        )
      }
      // Alignment.Bottom on the row lines this small label up with the bottom of the 36sp field
      // text.
      Text(
        text = asset.symbol,
        color = CallaViaTheme.ex.textSecondary,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
      )
    }

    Spacer(Modifier.height(6.dp))

    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.SpaceBetween,
    ) {
      // This call passes no Locale, so the default locale picks the decimal mark; for example,
      // usdValue 3.456 gives "≈ $3.46" with a dot, or a comma in some locales.
      Text(
        text = "≈ $" + String.format("%.2f", usdValue),
        color = CallaViaTheme.ex.textSecondary,
        fontSize = 12.sp,
        fontFamily = FontFamily.Monospace,
      )
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // For example, balanceNum 1.23 gives 0.3075, which formatAmount turns into "0.3075".
        QuickFillChip(
          label = "25%",
          onClick = { amount.value = formatAmount(balanceNum * 0.25) },
          primary = false,
        )
        QuickFillChip(
          label = "50%",
          onClick = { amount.value = formatAmount(balanceNum * 0.5) },
          primary = false,
        )
        // Max writes the whole balance, and it is the one chip drawn with primary styling.
        QuickFillChip(
          label = stringResource(R.string.send_chip_max),
          onClick = { amount.value = formatAmount(balanceNum) },
          primary = true,
        )
      }
    }

  }

}

// Send button action: drops keyboard focus, then checks the address off the UI thread
// and hands a valid transfer to onConfirm.
internal fun confirmSend(
    focusManager: FocusManager,
    scope: CoroutineScope,
    feeService: FeeService,
    asset: SendAsset,
    addressBook: AddressBookManager,
    activeTier: FeeTier?,
    recipient: MutableState<String>,
    validationOk: MutableState<Boolean?>,
    onConfirm: (String, String, FeeTier) -> Unit,
    amount: MutableState<String>,
) {
    // Focus is cleared before the coroutine starts, so the keyboard goes away when the button is
    // pressed.
    focusManager.clearFocus()
    // launch returns at once, so confirmSend does not wait for the check; any outcome can only
    // come back through validationOk and onConfirm.
    scope.launch {
        confirmSendAddress(feeService, asset, addressBook, activeTier, recipient, validationOk, onConfirm, amount)
    }
}

// ---------------------------------------------------------------------------
// UI bits
// ---------------------------------------------------------------------------

@Composable
internal fun SectionLabel(text: String, top: Dp = 0.dp) {
    // The caller chooses the top padding, and the bottom gap is always 8dp.
    Text(
        text,
        color = CallaViaTheme.ex.textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = top, bottom = 8.dp),
    )
}

/**
 * The border uses the same 18dp radius as the Surface shape, so the outline follows the rounded
 * corners, and with zero elevation the border alone sets the card apart.
 */
@Composable
internal fun Card(content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, CallaViaTheme.ex.cardBorder, RoundedCornerShape(18.dp)),
        shape = shape,
        color = CallaViaTheme.ex.card,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        content()
    }
}

/**
 * Primary chips get the orange fill with a transparent border; the others use the card color with
 * a visible border. clip comes before background so the fill is rounded, and clickable comes
 * before padding so the whole chip, padding included, takes taps.
 */
@Composable
private fun QuickFillChip(label: String, primary: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .height(28.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (primary) CallaViaTheme.ex.orangeBg else CallaViaTheme.ex.card)
            .border(
                1.dp,
                if (primary) Color.Transparent else CallaViaTheme.ex.cardBorder,
                RoundedCornerShape(8.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            color = if (primary) CallaViaTheme.ex.orange else CallaViaTheme.ex.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Locale.ROOT makes sure '.' is the decimal mark, which is a mark the amount filter keeps. For
 * example, 2.0 becomes "2.000000", then "2.", then "2". A tiny value such as 0.0000004 rounds to
 * "0.000000" and ends as "0". Zero or negative input gives "", so the field shows its placeholder.
 */
private fun formatAmount(v: Double): String =
    if (v <= 0.0) "" else String.format(Locale.ROOT, "%.6f", v).trimEnd('0').trimEnd('.')
