package org.callavia.phoneos.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import org.callavia.phoneos.wallet.AddressBookManager
import org.callavia.phoneos.wallet.AddressEntry

// Recipient address field, its validation status line and the paste and scan icons.
// validationOk is null while no validation result is known yet.
@Composable
internal fun SendAddressSection(
    recipient: String,
    onRecipientChange: (String) -> Unit,
    verifiedEntry: AddressEntry?,
    addressBook: AddressBookManager,
    asset: SendAsset,
    validationOk: Boolean?,
    onScanQr: () -> Unit,
) {
    Column(Modifier.padding(14.dp)) {
        // Every edit is trimmed before it reaches the caller, so pasted leading or trailing
        // whitespace and newlines never enter the recipient, and a typed space at either end is
        // dropped. The placeholder is drawn only while the field is empty; inner() is always
        // called, so the cursor still shows.
        BasicTextField(
            value = recipient,
            onValueChange = { onRecipientChange(it.trim()) },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(
                color = CallaViaTheme.ex.textPrimary,
                fontSize = 14.sp, fontFamily = FontFamily.Monospace, lineHeight = 20.sp,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
            decorationBox = { inner ->
                if (recipient.isEmpty()) Text(stringResource(R.string.send_addr_placeholder),
                    color = CallaViaTheme.ex.textTertiary, fontSize = 14.sp,
                    fontFamily = FontFamily.Monospace)
                inner()
            },
        )
        Spacer(Modifier.height(10.dp))
        Divider(thickness = 1.dp, color = CallaViaTheme.ex.cardBorder)
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the status text the leftover width, which keeps the icons pinned to
            // the right edge.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                when {
                    // Branch order matters. A verified address-book entry wins over validationOk,
                    // so the verified line shows even when validationOk is false or null.
                    verifiedEntry != null && verifiedEntry.verified -> {
                        Text("● ", color = CallaViaTheme.ex.green,
                            fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.send_addr_verified),
                            color = CallaViaTheme.ex.green,
                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        // A favorite with a blank alias shows the default alias text. A
                        // non-favorite with a blank alias shows no suffix.
                        if (verifiedEntry.favorite || verifiedEntry.alias.isNotBlank()) {
                            Text(
                                text = " · ${verifiedEntry.alias.ifBlank { stringResource(R.string.send_addr_default_alias) }}",
                                color = CallaViaTheme.ex.textSecondary,
                                fontSize = 12.sp,
                            )
                        }
                    }
                    // Reached only when there is no verified entry, so the save hint never appears
                    // for an address that is already verified.
                    validationOk == true -> {
                        Text("● ", color = CallaViaTheme.ex.green,
                            fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.send_addr_valid),
                            color = CallaViaTheme.ex.green,
                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            text = stringResource(R.string.send_addr_save_hint),
                            modifier = Modifier.clickable { toggleFavoriteAddress(addressBook, asset, recipient) },
                            color = CallaViaTheme.ex.orange,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // Only an explicit false shows the format error. Null falls through to the
                    // paste hint, so an empty or unchecked field is not flagged red.
                    validationOk == false -> {
                        Text("● ", color = CallaViaTheme.ex.red,
                            fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.send_addr_invalid_format),
                            color = CallaViaTheme.ex.red,
                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                    else -> {
                        Text(stringResource(R.string.send_addr_paste_hint),
                            color = CallaViaTheme.ex.textTertiary, fontSize = 12.sp)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top) {
                Icon(Icons.Filled.ContentCopy, contentDescription = "paste",
                    modifier = Modifier.size(16.dp).clickable { },
                    tint = CallaViaTheme.ex.textSecondary)
                Icon(Icons.Filled.QrCodeScanner, contentDescription = "scan",
                    modifier = Modifier.size(16.dp).clickable(onClick = onScanQr),
                    tint = CallaViaTheme.ex.textSecondary)
            }
        }
    }
}

/**
 * Called from the save hint. Each tap calls toggleFavorite once for the current recipient.
 */
private fun toggleFavoriteAddress(
    addressBook: AddressBookManager,
    asset: SendAsset,
    recipient: String,
) {
    val alias = recipient
    // The chain slug scopes the call to the selected asset's chain, so the same address on two
    // chains gets separate calls.
    addressBook.toggleFavorite(alias, asset.chain.slug)
}
