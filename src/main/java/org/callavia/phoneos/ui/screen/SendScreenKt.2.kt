package org.callavia.phoneos.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.wallet.AddressBookManager
import org.callavia.phoneos.wallet.FeeService
import org.callavia.phoneos.wallet.FeeTier

// Send button action: drops keyboard focus, then checks the input off the UI thread
// and hands a valid transfer to onConfirm.
private fun launchSend(
    focusManager: FocusManager,
    scope: CoroutineScope,
    feeService: FeeService,
    asset: SendAsset,
    addressBook: AddressBookManager,
    activeTier: FeeTier,
    recipient: MutableState<String>,
    validationOk: MutableState<Boolean>,
    onConfirm: (String, String, FeeTier) -> Unit,
    amount: MutableState<String>,
) {
    focusManager.clearFocus()
    scope.launch {
        // The trimmed strings are what get validated, stored and confirmed, so all three see the
        // same values.
        val to = recipient.value.trim()
        val value = amount.value.trim()
        val ok = feeService.validate(asset, to, value, activeTier)
        // Written on both outcomes, so an earlier failure flag clears once the input passes.
        validationOk.value = ok
        if (ok) {
            // Only addresses that passed validation reach the address book.
            addressBook.remember(to) // grow the local address book
            onConfirm(to, value, activeTier)
        }
    }
}

// ---------------------------------------------------------------------------
// UI bits
// ---------------------------------------------------------------------------

@Composable
private fun SectionLabel(text: String, top: Dp = 0.dp) {
    Text(
        text,
        color = CallaViaTheme.ex.textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = top, bottom = 8.dp),
    )
}

@Composable
private fun Card(content: @Composable () -> Unit) {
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
 * Blank for zero or negative input; otherwise six decimals with trailing zeros and dot removed,
 * e.g. 1.5 gives "1.5", 2.0 gives "2", and 0.0000001 rounds to "0".
 */
private fun formatAmount(v: Double): String =
    if (v <= 0.0) "" else String.format("%.6f", v).trimEnd('0').trimEnd('.')
