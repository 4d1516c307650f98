/*
 * Renders the receive screen from the wallet view model's state. It picks one chain key, in order:
 * a locally saved pick, the view model's selected chain, then the first key of receiveAddresses.
 * It then looks up that chain's address. That one address feeds the QR image, the monospace text,
 * the copy button and the share intent, so all four always show the same value. The chips only
 * change the local pick. Nothing here writes back to the view model, which is only read through
 * uiState.
 */
package org.callavia.phoneos.ui.screen

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.callavia.phoneos.R
import org.callavia.phoneos.core.ChainConfig
import org.callavia.phoneos.social.QrCodeHelper
import org.callavia.phoneos.ui.screen.components.copySensitive
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Receive (route `receive`): pick a network, then its address of the viewed account as a QR code
 * and text, to copy or share; a chain with a legacy address shows that one too.
 */
@Composable
fun ReceiveScreen(
    onBack: () -> Unit,
    viewModel: MultiChainWalletViewModel = hiltViewModel(),
) {
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    val ex = CallaViaTheme.ex
    val context = LocalContext.current
    var picked by rememberSaveable { mutableStateOf<String?>(null) }
    // Example: picked is "x" but "x" is missing from the map, so the view model's selectedChainKey
    // is used if present, else the first key. An empty map gives null.
    val chainKey = picked?.takeIf { it in ui.receiveAddresses }
        ?: ui.selectedChainKey.takeIf { it in ui.receiveAddresses } ?: ui.receiveAddresses.keys.firstOrNull()
    // Falls back to ui.address when no chain key resolves, which happens when receiveAddresses is
    // empty.
    val address = chainKey?.let { ui.receiveAddresses[it] } ?: ui.address
    val chainName = chainKey?.let { ChainConfig.findByKey(it)?.name ?: it }.orEmpty()
    // Keyed on address, so the QR is encoded again only when the address changes. A blank address
    // yields null and no image is drawn.
    val qr = remember(address) { address.takeIf { it.isNotBlank() }?.let { QrCodeHelper.encode(it, 512).asImageBitmap() } }

    Column(Modifier.fillMaxSize().background(ex.bg).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, stringResource(R.string.action_back), tint = ex.textPrimary) }
            Text(stringResource(R.string.receive_title), color = ex.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(stringResource(R.string.receive_select_chain), color = ex.textSecondary, fontSize = 12.sp)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Chips follow the map's iteration order. Tapping one only sets picked, and chainKey
            // is then re-derived on the next recomposition.
            ui.receiveAddresses.keys.forEach { key ->
                val active = key == chainKey
                Text(
                    ChainConfig.findByKey(key)?.name ?: key, fontSize = 12.sp, color = if (active) Color.White else ex.textPrimary,
                    modifier = Modifier.background(if (active) ex.orange else ex.card, RoundedCornerShape(50))
                        .border(1.dp, ex.cardBorder, RoundedCornerShape(50)).clickable { picked = key }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }
        // The address doubles as the image's content description, so accessibility services read
        // out the address itself.
        qr?.let { Image(it, contentDescription = address, modifier = Modifier.size(220.dp).align(Alignment.CenterHorizontally)) }
        Column(
            Modifier.fillMaxWidth().background(ex.card, RoundedCornerShape(14.dp)).border(1.dp, ex.cardBorder, RoundedCornerShape(14.dp)).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(stringResource(R.string.receive_standard_address_label), color = ex.textSecondary, fontSize = 12.sp)
            Text(address, color = ex.textPrimary, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
            // The legacy block appears only when legacyReceiveAddresses has an entry for the
            // resolved key. With no chain key it never shows.
            chainKey?.let { ui.legacyReceiveAddresses[it] }?.let { legacy ->
                Text(stringResource(R.string.receive_legacy_address_label), color = ex.textSecondary, fontSize = 12.sp)
                Text(legacy, color = ex.textPrimary, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                Text(stringResource(R.string.receive_legacy_hint), color = ex.textTertiary, fontSize = 11.sp)
            }
        }
        // The warning is built by joining the prefix string, the chain name and the suffix string.
        if (chainName.isNotEmpty()) {
            Text(
                stringResource(R.string.receive_warn_prefix) + chainName + stringResource(R.string.receive_warn_suffix),
                color = ex.orange, fontSize = 12.sp,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Hands the label and address to copySensitive, then shows the copied toast once that
            // call returns. Both buttons are disabled when the address is blank, including the
            // blank ui.address fallback.
            Button(
                onClick = {
                    context.copySensitive(context.getString(R.string.receive_standard_address_label), address)
                    Toast.makeText(context, context.getString(R.string.receive_copied), Toast.LENGTH_SHORT).show()
                },
                enabled = address.isNotBlank(), modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = ex.orange, contentColor = Color.White),
            ) { Text(stringResource(R.string.receive_copy_address)) }
            // Wraps a plain-text ACTION_SEND carrying the address in a chooser, whose title comes
            // from receive_share_chooser.
            OutlinedButton(
                onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, address)
                    context.startActivity(Intent.createChooser(send, context.getString(R.string.receive_share_chooser)))
                },
                enabled = address.isNotBlank(), modifier = Modifier.weight(1f),
            ) { Text(stringResource(R.string.receive_share)) }
        }
    }
}
