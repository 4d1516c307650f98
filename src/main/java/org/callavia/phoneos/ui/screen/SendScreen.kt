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
    var recipient by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var quote by remember { mutableStateOf<FeeQuote?>(null) }
    var selectedTier by remember { mutableStateOf(FeeTier.Tier.STANDARD) }
    var validationOk by remember { mutableStateOf<Boolean?>(null) }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    // Keyed on recipient so the lookup reruns only when the text changes. Input under 8 characters
    // skips it.
    val verifiedEntry = remember(recipient) {
        if (recipient.length < 8) null
        else addressBook.find(recipient, asset.chain.slug)
    }

    // Quote for the current chain, re-fetched whenever the chain changes.
    val chainSlug = asset.chain.slug
    LaunchedEffect(chainSlug) {
        quote = feeService.estimate(chainSlug)
    }

    // Validate the recipient with the fee service once it has >=8 chars;
    // shorter input clears the result.
    LaunchedEffect(recipient) {
        // Each recipient change cancels the previous effect, so a slow check for older input
        // cannot overwrite the result for newer input.
        validationOk = if (recipient.length >= 8) {
            feeService.validateAddress(recipient, asset.chain.slug).ok
        } else {
            null
        }
    }

    // Step of the form: recipient -> amount -> confirm.
    val step = when {
        // Any non-blank amount yields step 3, whatever the recipient holds.
        amount.isBlank() && recipient.isBlank() -> 1
        amount.isBlank() -> 2
        else -> 3
    }

    // Thousands separators are stripped, so "1,234.5" gives 1234.5. An unparsable balance becomes
    // 0.0, which blocks any positive amount.
    val balanceNum = asset.balance.replace(",", "").toDoubleOrNull() ?: 0.0
    // Unparsable or empty amounts count as 0.0 and keep confirm disabled.
    val amountNum = amount.toDoubleOrNull() ?: 0.0
    val usdValue = asset.usdPerUnit * amountNum
    // Stays null until a quote arrives, or if the quote has no entry for the selected tier.
    val activeTier = quote?.tiers?.firstOrNull { it.tier == selectedTier }
    // A verified address-book match enables confirm on its own, even while the fee-service check
    // is pending or has failed.
    val addrValidated = validationOk == true || (verifiedEntry?.verified == true)
    val ctaEnabled = recipient.length >= 8
        && amountNum > 0.0
        && amountNum <= balanceNum
        && !isSending
        && addrValidated

    Surface(modifier = Modifier.fillMaxSize(), color = CallaViaTheme.ex.card) {
        SendScreenContent(
            onBack = onBack,
            step = step,
            asset = asset,
            recipient = recipient,
            verifiedEntry = verifiedEntry,
            addressBook = addressBook,
            addressValidation = validationOk,
            onScanQr = onScanQr,
            amount = amount,
            usdValue = usdValue,
            balanceValue = balanceNum,
            quote = quote,
            tier = selectedTier,
            focus = focusManager,
            scope = scope,
            feeService = feeService,
            activeTier = activeTier,
            onConfirm = onConfirm,
            canConfirm = ctaEnabled,
            isSending = isSending,
            setTier = { selectedTier = it },
            setAmount = { amount = it },
            setRecipient = { recipient = it },
        )
    }
}
