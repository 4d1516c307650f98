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

// Amount column of the send screen: the amount field, the fiat estimate and the quick-fill chips.
@Composable
private fun SendScreenContent(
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
      // weight(1f) lets the field take all width left over by the symbol, keeping the symbol at
      // the row's end.
      Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
        // Strips every character except digits and '.', including ones that arrive by paste, so
        // "1,000.5" becomes "1000.5" and a minus sign can never be entered.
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
              // Drawn before inner() and only while the field is empty; it copies the field's
              // size, weight and font so the placeholder sits where typed digits will appear.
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
      // String.format without a Locale uses the device's default format locale, so the decimal
      // separator may be a comma.
      Text(
        text = "≈ $" + String.format("%.2f", usdValue),
        color = CallaViaTheme.ex.textSecondary,
        fontSize = 12.sp,
        fontFamily = FontFamily.Monospace,
      )
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Each chip replaces the typed amount rather than adding to it; with balanceNum 10.0 this
        // passes 2.5 to formatAmount.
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
        QuickFillChip(
          label = stringResource(R.string.send_chip_max),
          onClick = { amount.value = formatAmount(balanceNum) },
          primary = true,
        )
      }
    }

  }

}
