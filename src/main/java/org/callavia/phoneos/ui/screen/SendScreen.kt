/*
 * A Compose send form that collects a recipient, an amount and a fee tier, then hands them to a
 * confirm action. SendScreen owns all form state and runs two effects: one fetches a fee quote per
 * chain, the other validates the recipient with the fee service. From that state it derives the
 * step number, the parsed balance and amount, the USD value, the active fee tier and whether the
 * send button is enabled. SendScreenContent draws the form and gets the same MutableState holders,
 * so its writes (typing, tapping a shortcut, picking a tier) update SendScreen's state and re-run
 * its effects. SendAddressSection draws the address field and its status line, and its save link
 * goes through toggleFavoriteAddress to the address book.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.wallet.AddressBookManager
import org.callavia.phoneos.wallet.FeeQuote
import org.callavia.phoneos.wallet.FeeService
import org.callavia.phoneos.wallet.FeeTier
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.screen.components.TokenBubble
import org.callavia.phoneos.wallet.AddressEntry
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType

/**
 * Root of the send form, holding the shared state. Only SendScreen derives values from that state;
 * children write to the passed MutableState objects, and every write recomposes SendScreen.
 */
@Composable
fun SendScreen(
    walletAddress: String,
    asset: SendAsset,
    addressBook: AddressBookManager,
    feeService: FeeService,
    onBack: () -> Unit,
    onConfirm: (to: String, amount: String, tier: FeeTier) -> Unit,
    isSending: Boolean = false,
    onScanQr: () -> Unit = {},
) {
    // Each field is kept both as a MutableState holder, handed down to SendScreenContent, and as a
    // delegated local for reading here. A write through either one updates the same value.
    val recipientState = remember { mutableStateOf("") }
    var recipient by recipientState
    val amountState = remember { mutableStateOf("") }
    // Read-only here: the amount is only ever written through amountState inside amountCard.
    val amount by amountState
    val quoteState = remember { mutableStateOf<FeeQuote?>(null) }
    var quote by quoteState
    // The selected tier starts as STANDARD and is read as .value, not delegated. It only matters
    // once a quote has a tier with the same value.
    val selectedTierState = remember { mutableStateOf(FeeTier.Tier.STANDARD) }
    val validationOkState = remember { mutableStateOf<Boolean?>(null) }
    var validationOk by validationOkState
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    // Keyed on recipient and chain so the lookup reruns only when either changes. Input under 8
    // characters skips it.
    val verifiedEntry = remember(recipient, asset.chain.slug) {
        // Fewer than 8 characters gives null, so a verified entry can't back a partial address.
        if (recipient.length < 8) null
        else addressBook.find(recipient, asset.chain.slug)
    }

    // Quote for the current chain, re-fetched whenever the chain changes.
    val chainSlug = asset.chain.slug
    // The quote starts null, so the fee card shows its spinner until the first estimate comes
    // back. Later chain changes assign the new quote when it returns.
    LaunchedEffect(chainSlug) {
        quote = feeService.estimate(chainSlug)
    }

    // Validate the recipient with the fee service once it has >=8 chars;
    // shorter input clears the result.
    LaunchedEffect(recipient, asset.chain.slug) {
        // Each recipient or chain change cancels the previous effect, so a slow check for older
        // input cannot overwrite the result for newer input.
        validationOk = null
        // Uses only the ok flag from the validation result. Dropping below 8 characters sets null,
        // which SendAddressSection shows as the paste hint and not as an error.
        validationOk = if (recipient.length >= 8) {
            feeService.validateAddress(recipient, asset.chain.slug).ok
        } else {
            null
        }
    }

    // Step of the form: recipient -> amount -> confirm.
    val step = when {
        // Example: recipient "0xabc" with an empty amount gives step 2, and both empty gives 1.
        // Any non-blank amount gives 3 whatever the recipient holds.
        amount.isBlank() && recipient.isBlank() -> 1
        amount.isBlank() -> 2
        else -> 3
    }

    // Commas are stripped before parsing, so a balance of "1,234.5" becomes 1234.5. An unparsable
    // balance becomes 0.0, and then no positive amount passes the balance check.
    val balanceNum = asset.balance.replace(",", "").toDoubleOrNull() ?: 0.0
    // An empty or unparsable amount counts as 0.0, which keeps the button disabled and the USD
    // value at 0.
    val amountNum = amount.toDoubleOrNull() ?: 0.0
    val usdValue = asset.usdPerUnit * amountNum
    // Null when there is no quote yet or when no tier in it matches the selection. The ETA display
    // and confirmSend both receive it.
    val activeTier = quote?.tiers?.firstOrNull { it.tier == selectedTierState.value }
    // Either route proves the address: a positive result from the fee service, or a verified
    // address-book entry for this chain. The address-book route works even while validation is
    // still pending.
    val addrValidated = validationOk == true || (verifiedEntry?.verified == true)
    // All five checks must hold. Example: balance "1,000" and amount "1000.5" give 1000.5 >
    // 1000.0, so the button stays off. A valid address and amount "0" also fail, on amountNum > 0.
    val ctaEnabled = recipient.length >= 8
        && amountNum > 0.0
        && amountNum <= balanceNum
        && !isSending
        && addrValidated

    Surface(modifier = Modifier.fillMaxSize(), color = CallaViaTheme.ex.card) {
        // Holders are passed instead of plain values so the child can write to them. Derived
        // values such as step and ctaEnabled are passed as plain values and refresh on each
        // recomposition.
        SendScreenContent(
            onBack = onBack,
            step = step,
            asset = asset,
            recipientState = recipientState,
            verifiedEntry = verifiedEntry,
            addressBook = addressBook,
            validationOkState = validationOkState,
            onScanQr = onScanQr,
            amountState = amountState,
            usdValue = usdValue,
            balanceNum = balanceNum,
            quoteState = quoteState,
            selectedTierState = selectedTierState,
            focusManager = focusManager,
            scope = scope,
            feeService = feeService,
            activeTier = activeTier,
            onConfirm = onConfirm,
            ctaEnabled = ctaEnabled,
            isSending = isSending,
        )
    }
}

/**
 * Stateless layout for the send form. It reads and writes the holders it is given and keeps only
 * its own scroll state, plus the remembered shortcut list.
 */
@Composable
fun SendScreenContent(
    onBack: () -> Unit,
    step: Int,
    asset: SendAsset,
    recipientState: MutableState<String>,
    verifiedEntry: AddressEntry?,
    addressBook: AddressBookManager,
    validationOkState: MutableState<Boolean?>,
    onScanQr: () -> Unit,
    amountState: MutableState<String>,
    usdValue: Double,
    balanceNum: Double,
    quoteState: MutableState<FeeQuote?>,
    selectedTierState: MutableState<FeeTier.Tier>,
    focusManager: FocusManager,
    scope: CoroutineScope,
    feeService: FeeService,
    activeTier: FeeTier?,
    onConfirm: (String, String, FeeTier) -> Unit,
    ctaEnabled: Boolean,
    isSending: Boolean,
) {
    // The middle column has weight(1f) and scrolls, so it takes whatever height the header and
    // progress bar leave. That keeps the action bar at the bottom however long the form gets.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
    ) {
        // 头部
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ChevronRight, contentDescription = null)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.send_title), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = CallaViaTheme.ex.textPrimary)
                // The step number (1 to 3) is filled into the progress format string.
                Text(stringResource(R.string.send_step_progress_fmt, step), fontSize = 11.sp, color = CallaViaTheme.ex.textTertiary)
            }
            Box(
                modifier = Modifier
                    .size(36.dp).clip(RoundedCornerShape(12.dp))
                    .background(CallaViaTheme.ex.card.copy(alpha = 0.7f))
                    .border(1.dp, CallaViaTheme.ex.cardBorder, RoundedCornerShape(12.dp))
                    .clickable {},
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.MoreHoriz, contentDescription = "more", tint = CallaViaTheme.ex.textPrimary, modifier = Modifier.size(18.dp))
            }
        }

        // 3-step progress bar
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Bar i is filled when i < step. Step 2 fills bars 0 and 1 and leaves bar 2 grey.
            repeat(3) { i ->
                Box(
                    modifier = Modifier
                        .weight(1f).height(3.dp).clip(CircleShape)
                        .background(if (i < step) CallaViaTheme.ex.orange else CallaViaTheme.ex.cardBorder),
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        // 主内容
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            // ASSET 卡
            SectionLabel(stringResource(R.string.send_section_asset))
            Card {
                Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    TokenBubble(chain = asset.chain, symbol = asset.symbol, size = 40)
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(asset.symbol, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = CallaViaTheme.ex.textPrimary)
                            Spacer(Modifier.width(6.dp))
                            // Uses the chain's display name, while lookups and effects key on the
                            // chain slug.
                            Text("· ${asset.chain.display}", fontSize = 11.sp, color = CallaViaTheme.ex.textTertiary)
                        }
                        Text(
                            stringResource(R.string.send_balance_fmt, asset.balance),
                            fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                            color = CallaViaTheme.ex.textTertiary, modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                    Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = CallaViaTheme.ex.textTertiary)
                }
            }

            // RECIPIENT
            SectionLabel(stringResource(R.string.send_section_recipient), 20.dp)
            // The change lambda writes to recipientState, which re-keys the verified lookup and
            // the validation effect in SendScreen.
            Card {
                SendAddressSection(
                    recipientState.value, { recipientState.value = it }, verifiedEntry, addressBook, asset,
                    validationOkState.value, onScanQr,
                )
            }
            // Address book shortcuts (if any)
            val recents = remember(asset.chain.slug) { addressBook.list(asset.chain.slug) }
            // The shortcut list is remembered per chain slug, so it is read from the address book
            // again only when the chain changes. With an empty list the whole row and its spacer
            // are left out.
            if (recents.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shows the first three entries in list order. Tapping one replaces the
                    // recipient with its full address, which starts the same lookup and validation
                    // as typing.
                    recents.take(3).forEach { e ->
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(CallaViaTheme.ex.card)
                                .border(1.dp, CallaViaTheme.ex.cardBorder, RoundedCornerShape(999.dp))
                                .clickable { recipientState.value = e.address }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (e.verified) {
                                Text("●", fontSize = 10.sp, color = CallaViaTheme.ex.green)
                                Spacer(Modifier.width(4.dp))
                            }
                            Text(
                                e.alias?.takeIf { it.isNotBlank() } ?: "${e.address.take(6)}...${e.address.takeLast(4)}",
                                fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.SemiBold, color = CallaViaTheme.ex.textPrimary,
                            )
                        }
                    }
                }
            }

            // AMOUNT
            Row(
                modifier = Modifier.padding(top = 20.dp, bottom = 8.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.send_section_amount), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = CallaViaTheme.ex.textSecondary)
                Row {
                    Text(stringResource(R.string.send_avail_prefix), fontSize = 11.sp, color = CallaViaTheme.ex.textTertiary)
                    // Shows the raw balance string, commas included. The limit check uses the
                    // parsed balanceNum.
                    Text("${asset.balance} ${asset.symbol}", fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace, color = CallaViaTheme.ex.textPrimary)
                }
            }

            // amountCard writes to amountState, and SendScreen recomputes usdValue and the balance
            // check from it, so the values passed here reflect the last recomposition.
            Card { amountCard(asset, amountState, usdValue, balanceNum) }

            // FEE TIER
            SectionLabel(stringResource(R.string.send_section_fee), 20.dp)
            Card {
                Column {
                    // One row per tier in quote order. Tapping a row only changes
                    // selectedTierState, and SendScreen then derives activeTier from it.
                    quoteState.value?.tiers?.forEachIndexed { idx, t ->
                        val sel = t.tier == selectedTierState.value
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(if (sel) CallaViaTheme.ex.orangeBg else CallaViaTheme.ex.card)
                                .clickable { selectedTierState.value = t.tier }
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                modifier = Modifier.size(18.dp).clip(CircleShape)
                                    .background(if (sel) CallaViaTheme.ex.orange else CallaViaTheme.ex.card)
                                    .border(1.5.dp, if (sel) CallaViaTheme.ex.orange else CallaViaTheme.ex.cardBorder, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                if (sel) Icon(Icons.Filled.Check, contentDescription = null, tint = Color.White, modifier = Modifier.size(11.dp))
                            }
                            Spacer(Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(t.tier.display, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = CallaViaTheme.ex.textPrimary)
                                Text(stringResource(R.string.send_eta_sec_fmt, t.etaSeconds.toString()),
                                    fontSize = 11.sp, color = CallaViaTheme.ex.textTertiary)
                            }
                            // The fee is shown in USD to three decimals, so 0.01234 reads as
                            // "$0.012".
                            Text("$" + "%.3f".format(t.usd), fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace, color = CallaViaTheme.ex.textPrimary)
                        }
                        // Dividers go only between rows: with three tiers they follow index 0 and
                        // 1 but not 2.
                        if (idx < (quoteState.value?.tiers?.size ?: 0) - 1) Divider(thickness = 1.dp, color = CallaViaTheme.ex.cardBorder)
                    }
                    // The spinner shows only while the quote is null. A quote with an empty tier
                    // list shows neither rows nor spinner.
                    if (quoteState.value == null) {
                        Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = CallaViaTheme.ex.orange, strokeWidth = 2.dp)
                        }
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
        }

        // ACTION BAR
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(CallaViaTheme.ex.card.copy(alpha = 0.94f))
                .border(1.dp, CallaViaTheme.ex.cardBorder, RoundedCornerShape(0.dp))
                .padding(start = 20.dp, end = 20.dp, top = 14.dp, bottom = 14.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(stringResource(R.string.send_estimated_arrival), fontSize = 13.sp, color = CallaViaTheme.ex.textSecondary)
                // With no active tier, the ETA falls back to 25 seconds.
                Text(stringResource(R.string.send_eta_sec_fmt, (activeTier?.etaSeconds ?: 25).toString()), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = CallaViaTheme.ex.textPrimary)
            }
            Spacer(Modifier.height(10.dp))
            val btnColor = ButtonDefaults.buttonColors(
                containerColor = CallaViaTheme.ex.orange,
                contentColor = Color.White,
                disabledContainerColor = CallaViaTheme.ex.orange.copy(alpha = 0.4f),
                disabledContentColor = Color.White,
            )
            // The button is enabled only when ctaEnabled holds. confirmSend gets the state
            // holders, not snapshots, so it reads the recipient and amount as they are at tap
            // time.
            Button(
                onClick = {
                    confirmSend(
                        focusManager, scope, feeService, asset, addressBook, activeTier,
                        recipientState, validationOkState, onConfirm, amountState,
                    )
                },
                enabled = ctaEnabled, shape = RoundedCornerShape(16.dp),
                modifier = Modifier.fillMaxWidth().height(52.dp),
                colors = btnColor,
            ) {
                // While sending, the label becomes a spinner. ctaEnabled is also false then, so
                // the button is disabled too.
                if (isSending) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Filled.Send, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    // The label shows the USD value to two decimals. Example: 1.5 units at 2000
                    // per unit reads "3000.00".
                    Text(stringResource(R.string.send_confirm_send_fmt, "%.2f".format(usdValue)), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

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
        // Every edit is trimmed before it is reported, so spaces at either end of pasted text
        // never reach the state. The placeholder is drawn under the inner field only while the
        // value is empty.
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
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                // Branches are checked in order, so a verified address-book entry shows as
                // verified even when validation is false or still pending. With neither, a null
                // result shows the paste hint.
                when {
                    verifiedEntry != null && verifiedEntry.verified -> {
                        Text("● ", color = CallaViaTheme.ex.green,
                            fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.send_addr_verified),
                            color = CallaViaTheme.ex.green,
                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        // The alias suffix appears for favorites or entries with an alias. A
                        // favorite with a blank alias shows the default alias string instead.
                        if (verifiedEntry.favorite || verifiedEntry.alias.isNotBlank()) {
                            Text(
                                text = " · ${verifiedEntry.alias.ifBlank { stringResource(R.string.send_addr_default_alias) }}",
                                color = CallaViaTheme.ex.textSecondary,
                                fontSize = 12.sp,
                            )
                        }
                    }
                    validationOk == true -> {
                        Text("● ", color = CallaViaTheme.ex.green,
                            fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.send_addr_valid),
                            color = CallaViaTheme.ex.green,
                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        // Tapping the save hint calls toggleFavoriteAddress with the trimmed
                        // recipient and the asset's chain. It appears only in the validated
                        // branch, that is, when the address has no verified entry.
                        Text(
                            text = stringResource(R.string.send_addr_save_hint),
                            modifier = Modifier.clickable { toggleFavoriteAddress(addressBook, asset, recipient) },
                            color = CallaViaTheme.ex.orange,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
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
 * Passes the recipient and the asset's chain slug to the address book's toggleFavorite.
 * SendAddressSection's save hint is the only caller.
 */
private fun toggleFavoriteAddress(
    addressBook: AddressBookManager,
    asset: SendAsset,
    recipient: String,
) {
    addressBook.toggleFavorite(recipient, asset.chain.slug)
}
