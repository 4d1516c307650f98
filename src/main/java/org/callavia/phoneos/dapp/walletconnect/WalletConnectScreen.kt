/*
 * Draws the WalletConnect screen from the view model's UI state: a pairing field and buttons, the
 * session list, and two dialogs that appear while a proposal or a sign request is pending. Pairing
 * comes from typed text or from a QR scan whose result is handed to the view model. Toast text in
 * the state is shown once and then cleared through the view model. Dismissing either dialog
 * outside its buttons is treated as a rejection, the same as pressing its reject button.
 */
package org.callavia.phoneos.dapp.walletconnect

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.reown.walletkit.client.Wallet
import org.callavia.phoneos.R
import org.callavia.phoneos.social.ScanQrContract
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * WalletConnect (route `walletconnect`): pair from a pasted or scanned `wc:` link, the active
 * sessions with disconnect, and the dialogs for a DApp's session proposal and sign request.
 */
@Composable
fun WalletConnectScreen(
    onBack: () -> Unit,
    viewModel: WalletConnectViewModel = hiltViewModel(),
) {
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    val ex = CallaViaTheme.ex
    val context = LocalContext.current
    // A cancelled scan yields null and is ignored; otherwise the scanned text goes straight to
    // pairing.
    val scanner = rememberLauncherForActivityResult(ScanQrContract()) { uri -> uri?.let(viewModel::pairFromQr) }
    // The effect reruns when the toast value changes; clearing it back to null lets the same text
    // show again later, e.g. "Paired" then null then "Paired" shows twice.
    LaunchedEffect(ui.toast) {
        ui.toast?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.clearToast()
        }
    }

    // A scrolling Column composes all sessions at once rather than lazily, which suits a short
    // list.
    Column(Modifier.fillMaxSize().background(ex.bg).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, stringResource(R.string.action_back), tint = ex.textPrimary) }
            Text(stringResource(R.string.wc_title), color = ex.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        OutlinedTextField(
            value = ui.pairUriInput, onValueChange = viewModel::onUriChange, singleLine = true,
            label = { Text(stringResource(R.string.wc_pair_label)) }, modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled while a pairing is running or the input is blank, so one pair call runs at
            // a time; the label switches to the in-progress text meanwhile.
            Button(
                onClick = viewModel::pair, enabled = !ui.pairing && ui.pairUriInput.isNotBlank(), modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = ex.orange, contentColor = Color.White),
            ) { Text(stringResource(if (ui.pairing) R.string.wc_pairing else R.string.wc_pair)) }
            // The scan contract takes no input, hence Unit.
            OutlinedButton(onClick = { scanner.launch(Unit) }, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.wc_scan_qr)) }
        }
        // The count line shows even at zero, followed by the empty-state text below.
        Text(stringResource(R.string.wc_sessions_fmt, ui.sessions.size), color = ex.textSecondary, fontSize = 12.sp)
        if (ui.sessions.isEmpty()) Text(stringResource(R.string.wc_no_sessions), color = ex.textTertiary, fontSize = 13.sp)
        ui.sessions.forEach { session ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(ex.card)
                    .border(1.dp, ex.cardBorder, RoundedCornerShape(14.dp)).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(session.name, color = ex.textPrimary, fontWeight = FontWeight.SemiBold)
                    Text(session.url, color = ex.textSecondary, fontSize = 12.sp)
                }
                // Disconnect is by topic; the row vanishes once the view model's sessions change.
                TextButton(onClick = { viewModel.disconnect(session.topic) }) { Text(stringResource(R.string.wc_disconnect), color = ex.red) }
            }
        }
    }

    // Chains shown are the union of required and optional namespaces, null lists as empty and
    // duplicates removed, e.g. required [eip155:1] and optional [eip155:1, eip155:137] read
    // "eip155:1, eip155:137".
    ui.pendingProposal?.let { proposal ->
        val chains = (proposal.requiredNamespaces.values + proposal.optionalNamespaces.values).flatMap { it.chains.orEmpty() }.distinct()
        // Tapping outside the dialog rejects the proposal.
        AlertDialog(
            onDismissRequest = viewModel::rejectProposal,
            title = { Text(stringResource(R.string.wc_connect_request_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(proposal.name, fontWeight = FontWeight.SemiBold)
                    Text(stringResource(R.string.wc_domain_fmt, proposal.url), fontSize = 13.sp)
                    Text(stringResource(R.string.wc_chains_fmt, chains.joinToString()), fontSize = 13.sp)
                    // Green only when the context is not flagged as scam and its validation is
                    // VALID; a null scam flag counts as not flagged.
                    ui.pendingVerify?.let { verify ->
                        val trusted = verify.isScam != true && verify.validation == Wallet.Model.Validation.VALID
                        Text(stringResource(verifyLabel(verify)), color = if (trusted) ex.green else ex.red, fontSize = 13.sp)
                    }
                }
            },
            confirmButton = { TextButton(onClick = viewModel::approveProposal) { Text(stringResource(R.string.wc_connect)) } },
            dismissButton = { TextButton(onClick = viewModel::rejectProposal) { Text(stringResource(R.string.wc_reject)) } },
        )
    }

    // Without an analysis the dialog shows just the method name; with one it shows the decoded
    // text and the warning.
    ui.pendingRequest?.let { request ->
        val analysis = ui.pendingSignAnalysis
        AlertDialog(
            onDismissRequest = viewModel::rejectCurrentRequest,
            title = { Text(stringResource(R.string.dapp_sign_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Names the DApp from its metadata, or the method when no metadata came with
                    // the request.
                    Text(stringResource(R.string.dapp_sign_subtitle_fmt, request.peerMetaData?.name ?: request.request.method), fontSize = 13.sp)
                    if (analysis == null) Text(request.request.method, fontWeight = FontWeight.SemiBold)
                    else {
                        // Decoded text is preferred; the raw hex is shown when decoding gave
                        // nothing.
                        Text(analysis.decodedText ?: analysis.rawHex, fontSize = 13.sp)
                        // The warning is what the user consents to when the check asks for it.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The checkbox and the red warning colour appear only when the
                            // analysis asks for explicit consent.
                            if (analysis.requireExplicitConsent) Checkbox(ui.signRiskConsented, viewModel::setSignRiskConsented)
                            Text(analysis.warning, color = if (analysis.requireExplicitConsent) ex.red else ex.textSecondary, fontSize = 12.sp)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = viewModel::approveCurrentRequest) { Text(stringResource(R.string.dapp_approve_sign)) } },
            dismissButton = { TextButton(onClick = viewModel::rejectCurrentRequest) { Text(stringResource(R.string.dapp_cancel)) } },
        )
    }
}

/**
 * Order sets precedence: a scam flag wins even over VALID, and any validation other than VALID or
 * INVALID gives the unknown label.
 */
private fun verifyLabel(verify: Wallet.Model.VerifyContext): Int = when {
    verify.isScam == true -> R.string.wc_verify_scam
    verify.validation == Wallet.Model.Validation.VALID -> R.string.wc_verify_valid
    verify.validation == Wallet.Model.Validation.INVALID -> R.string.wc_verify_invalid
    else -> R.string.wc_verify_unknown
}
