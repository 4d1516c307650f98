/*
 * Renders the screen that removes a wallet binding, with all of its data coming from the state
 * flow of UnbindWalletViewModel. UnbindWalletScreen collects that state and shows either the input
 * form or the success card, depending on whether a result is present. The form sends each user
 * action back to the view model: account type, country code, account, code, send, submit and
 * clear-error. It reads the flags isSubmitting, isSendingCode, canSendCode and canSubmit to enable
 * or relabel its controls. Error codes in the state become localized text through
 * localizedUnbindError before the banner shows them. The only state kept locally is whether the
 * country picker dialog is open.
 */
package org.callavia.phoneos.exchange.ui.binding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.delay
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.UnbindWalletResponse
import org.callavia.phoneos.ui.screen.components.AccentInfoCard
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Map the [UnbindUiState.errorMsg] sentinel codes to localized error strings
 * via [stringResource]. Anything else is shown as-is.
 */
@Composable
private fun localizedUnbindError(raw: String): String {
    // The match is on exact strings, so a value outside the list, such as a raw server message,
    // passes through unchanged. Because stringResource is composable, this can only be called
    // during composition.
    return when (raw) {
        "err_rate_limit" ->
            stringResource(R.string.unbind_err_rate_limit)
        "err_no_binding" ->
            stringResource(R.string.unbind_err_no_binding)
        "err_expired" ->
            stringResource(R.string.unbind_err_expired)
        "err_account_not_found" ->
            stringResource(R.string.unbind_err_account_not_found)
        "err_send_failed" ->
            stringResource(R.string.unbind_err_send_failed)
        "err_generic" ->
            stringResource(R.string.unbind_err_generic)
        "err_auth" ->
            stringResource(R.string.unbind_err_auth)
        "err_code" ->
            stringResource(R.string.unbind_err_code)
        "err_risk" ->
            stringResource(R.string.unbind_err_risk)
        else -> raw
    }
}

/**
 * Remove-binding flow.
 *
 * Three branches:
 *   1. result == null  → input form (account type + account + verify code)
 *   2. result != null  → success card (calls onUnbindSuccess after 2.4s)
 *   3. errorMsg != null → inline error banner inside the input form
 */
@Composable
fun UnbindWalletScreen(
    viewModel: UnbindWalletViewModel = hiltViewModel(),
    onBack: () -> Unit = {},
    onUnbindSuccess: () -> Unit = {},
) {
    // collectAsState recomposes the screen on each new emission, and every child below reads from
    // this one snapshot of the state.
    val state by viewModel.state.collectAsState()

    // After a successful unbind, call onUnbindSuccess after a brief pause.
    LaunchedEffect(state.result) {
        // The effect is keyed on state.result. If the result changes or goes back to null within
        // the 2400 ms, the running coroutine is cancelled and onUnbindSuccess is not called. The
        // same happens if the screen leaves composition first.
        if (state.result != null) {
            delay(2400)
            onUnbindSuccess()
        }
    }

    // The Scaffold padding comes first and imePadding second, so the content clears both the top
    // bar and the soft keyboard. The page padding is applied after verticalScroll, so it scrolls
    // along with the form instead of staying fixed.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = null,
                            tint = CallaViaTheme.ex.textPrimary,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = CallaViaTheme.ex.card,
                    scrolledContainerColor = CallaViaTheme.ex.card,
                ),
            )
        },
        containerColor = CallaViaTheme.ex.card,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = ExchangeStyle.Spacing.pageHorizontal,
                    vertical = ExchangeStyle.Spacing.pageVertical,
                ),
        ) {
            // Binding result with val gives the else branch a smart-cast, non-null value to hand
            // to UnbindSuccessCard.
            when (val result = state.result) {
                null -> UnbindInputForm(state = state, vm = viewModel)
                else -> UnbindSuccessCard(result = result)
            }
        }
    }
}

// ── Input form ──────────────────────────────────────────────────────────────

@Composable
private fun UnbindInputForm(
    state: UnbindUiState,
    vm: UnbindWalletViewModel,
) {
    // remember keeps the dialog flag across recompositions only while the form stays composed.
    // Switching to the success card drops the flag, so the flag starts false again the next time
    // the form appears.
    var showCountryPicker by remember { mutableStateOf(false) }
    if (showCountryPicker) {
        // Picking a country stores its dial value through setCountryCode and closes the dialog.
        // The chip below puts "+" in front of the stored value, so a value of 44 is shown as +44.
        CountryPickerDialog(
            current = state.countryCode,
            onPick = {
                vm.setCountryCode(it.dial)
                showCountryPicker = false
            },
            onDismiss = { showCountryPicker = false },
        )
    }

    // This one flag chooses the country chip, the placeholder, the keyboard type and the
    // highlighted segment. Any account type other than Mobile gets the email variant of each.
    val isMobile = state.accountType == BindingAccountType.Mobile

    Text(
        text = stringResource(R.string.unbind_intro),
        color = CallaViaTheme.ex.textSecondary,
        fontSize = ExchangeStyle.Type.bodySmall,
    )
    Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

    // Account-type segmented toggle (Email | Mobile).
    AccountTypeSegment(
        isMobile = isMobile,
        enabled = !state.isSubmitting,
        onSelect = { vm.setAccountType(it) },
    )

    Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

    // Account input row. When Mobile is selected we show a country chip on
    // the left; the input field claims the remaining width, followed by the
    // get-code button.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The chip appears only in mobile mode. Its click is disabled while a submit is in flight,
        // so the dialog cannot reopen mid-request.
        if (isMobile) {
            Text(
                text = "+${state.countryCode}",
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(enabled = !state.isSubmitting) {
                        showCountryPicker = true
                    }
                    .padding(
                        horizontal = ExchangeStyle.Spacing.xs,
                        vertical = ExchangeStyle.Spacing.sm,
                    ),
                color = CallaViaTheme.ex.orange,
                fontSize = ExchangeStyle.Type.title,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
        }
        // weight(1f) makes the field take the width left over after the row has measured the chip,
        // the spacers and the get-code button.
        ExchangeField(
            value = state.account,
            onValueChange = vm::setAccount,
            placeholder = stringResource(
                if (isMobile) R.string.binding_mobile_placeholder else R.string.binding_email_placeholder,
            ),
            keyboardType = if (isMobile) KeyboardType.Phone else KeyboardType.Email,
            enabled = !state.isSubmitting,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
        // canSendCode alone decides whether the button can be pressed. loading and countdown only
        // change what the button shows, so the view model has to account for them when it computes
        // canSendCode.
        GetCodeButton(
            countdown = state.codeCountdown,
            loading = state.isSendingCode,
            enabled = state.canSendCode,
            onClick = { vm.sendCode() },
        )
    }

    Spacer(Modifier.height(ExchangeStyle.Spacing.inputFieldGap))

    // Verify code.
    val code = state.verifyCode
    // NumberPassword only asks for a numeric keypad. Nothing here filters the input, so pasted
    // text of any kind still reaches setVerifyCode.
    ExchangeField(
        value = code,
        onValueChange = vm::setVerifyCode,
        placeholder = stringResource(R.string.binding_code_placeholder),
        keyboardType = KeyboardType.NumberPassword,
        enabled = !state.isSubmitting,
        modifier = Modifier.fillMaxWidth(),
    )

    Spacer(Modifier.height(ExchangeStyle.Spacing.ctaTopGap))

    // Submit button — orange when canSubmit, faded orange otherwise.
    Button(
        onClick = { vm.submit() },
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        enabled = state.canSubmit,
        shape = RoundedCornerShape(ExchangeStyle.cardRadius),
        colors = ButtonDefaults.buttonColors(
            containerColor = CallaViaTheme.ex.orange,
            disabledContainerColor = CallaViaTheme.ex.orange.copy(alpha = 0.4f),
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // The spinner replaces the label while submitting. The zero content padding leaves the
        // full 52 dp height for the 20 dp indicator.
        if (state.isSubmitting) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text = stringResource(R.string.unbind_submit),
                color = Color.White,
                fontSize = ExchangeStyle.Type.title,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }

    // The banner appears below the submit button only while errorMsg is set. Its text goes through
    // localizedUnbindError, and dismissing it calls vm.clearError.
    if (state.errorMsg != null) {
        Spacer(Modifier.height(ExchangeStyle.Spacing.md))
        BindingErrorBanner(
            msg = localizedUnbindError(state.errorMsg!!),
            onDismiss = { vm.clearError() },
        )
    }

    // Anti-phishing notice — red asterisk + warning copy.
    Spacer(Modifier.height(ExchangeStyle.Spacing.xl))
    // The safety heading and the anti-phishing notice render on every pass of the form, whether or
    // not an error or a submit is in progress.
    Text(
        text = stringResource(R.string.unbind_safety_heading),
        color = CallaViaTheme.ex.textPrimary,
        fontSize = ExchangeStyle.Type.titleSmall,
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(ExchangeStyle.Spacing.md))
    // Top alignment keeps the asterisk level with the first line of the notice when the notice
    // wraps onto several lines.
    Row(verticalAlignment = Alignment.Top) {
        Text(
            text = "*",
            color = CallaViaTheme.ex.red,
            fontSize = ExchangeStyle.Type.bodySmall,
        )
        Spacer(Modifier.width(ExchangeStyle.Spacing.xs))
        Text(
            text = stringResource(R.string.unbind_anti_phishing_notice),
            color = CallaViaTheme.ex.textSecondary,
            fontSize = ExchangeStyle.Type.bodySmall,
        )
    }
}

// ── Account-type segmented toggle ───────────────────────────────────────────

@Composable
private fun AccountTypeSegment(
    isMobile: Boolean,
    enabled: Boolean,
    onSelect: (BindingAccountType) -> Unit,
) {
    // A 22 dp corner on a 44 dp row gives a full pill track. The 4 dp inner padding leaves 36 dp
    // of height for the items, so their 20 dp corners clamp to a pill as well.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(CallaViaTheme.ex.chipBg)
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // enabled is checked inside the callback instead of being passed to clickable. Taps made
        // while submitting still show the ripple but do not call onSelect.
        SegmentItem(
            label = stringResource(R.string.binding_chip_email),
            selected = !isMobile,
            onClick = { if (enabled) onSelect(BindingAccountType.Email) },
            modifier = Modifier.weight(1f),
        )
        SegmentItem(
            label = stringResource(R.string.binding_chip_mobile),
            selected = isMobile,
            onClick = { if (enabled) onSelect(BindingAccountType.Mobile) },
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Draws one half of the toggle. The selected half gets the card colour over the chipBg track, plus
 * orange semibold text. The other half stays transparent with secondary-colour text.
 */
@Composable
private fun SegmentItem(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // clip comes before background and clickable, so both the highlight and the ripple follow the
    // rounded shape. fillMaxHeight fills the row's padded 36 dp.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) CallaViaTheme.ex.card else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) CallaViaTheme.ex.orange else CallaViaTheme.ex.textSecondary,
            fontSize = ExchangeStyle.Type.body,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * Wraps OutlinedTextField with the shared theme colours and rounded shape. Only the keyboard type
 * differs between the account field and the code field. singleLine keeps each entry on one line.
 */
@Composable
private fun ExchangeField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        placeholder = {
            Text(
                text = placeholder,
                color = CallaViaTheme.ex.textTertiary,
                fontSize = ExchangeStyle.Type.body,
            )
        },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        shape = RoundedCornerShape(ExchangeStyle.cardRadius),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = CallaViaTheme.ex.textPrimary,
            unfocusedTextColor = CallaViaTheme.ex.textPrimary,
            focusedContainerColor = CallaViaTheme.ex.card,
            unfocusedContainerColor = CallaViaTheme.ex.card,
            focusedBorderColor = CallaViaTheme.ex.orange,
            unfocusedBorderColor = CallaViaTheme.ex.cardBorder,
        ),
    )
}

/**
 * "Get Code" button with live cooldown display + loading spinner.
 */
@Composable
private fun GetCodeButton(
    countdown: Int,
    loading: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The 24 dp corners on a 48 dp height make this a pill. It uses the same orange and
    // faded-orange colours as the submit button, so the enabled and disabled looks match across
    // the form.
    Button(
        onClick = onClick,
        modifier = Modifier.height(48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(24.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = CallaViaTheme.ex.orange,
            disabledContainerColor = CallaViaTheme.ex.orange.copy(alpha = 0.4f),
        ),
        contentPadding = PaddingValues(
            horizontal = ExchangeStyle.Spacing.md,
        ),
    ) {
        // Branch order sets priority: loading wins over the countdown. With loading true and
        // countdown 30, the spinner shows. The countdown text, filled with the number, shows only
        // when the countdown is above zero; otherwise the send label shows.
        when {
            loading -> CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            countdown > 0 -> Text(
                text = stringResource(R.string.binding_code_countdown, countdown),
                color = Color.White,
                fontSize = ExchangeStyle.Type.bodySmall,
                fontWeight = FontWeight.SemiBold,
            )
            else -> Text(
                text = stringResource(R.string.binding_code_send),
                color = Color.White,
                fontSize = ExchangeStyle.Type.bodySmall,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

// ── Success card ─────────────────────────────────────────────────────────────

@Composable
private fun UnbindSuccessCard(result: UnbindWalletResponse) {
    // Shown in place of the form once state.result is set. It stays on screen for the 2400 ms
    // delay before onUnbindSuccess is called.
    AccentInfoCard(
        accentColor = CallaViaTheme.ex.green,
        containerColor = CallaViaTheme.ex.greenBg,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(ExchangeStyle.Spacing.xxl),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = CallaViaTheme.ex.green,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.md))
            Text(
                text = stringResource(R.string.unbind_success_title),
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.title,
                fontWeight = FontWeight.SemiBold,
            )
            // A null, empty or whitespace-only masked wallet skips both this line and its spacer.
            // The card then goes straight from the title to the rebind hint.
            val masked = result.unboundWalletMasked
            if (!masked.isNullOrBlank()) {
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                Text(
                    text = stringResource(R.string.unbind_success_unbound, masked),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.bodySmall,
                )
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            // The rebind hint is always shown, whatever the response contains.
            Text(
                text = stringResource(R.string.unbind_success_rebind_hint),
                color = CallaViaTheme.ex.textTertiary,
                fontSize = ExchangeStyle.Type.captionSmall,
            )
        }
    }
}
