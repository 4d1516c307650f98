/*
 * Renders the screen for binding an account by mobile number or e-mail with a verification code,
 * and reacts once the bind succeeds. AddressBindingScreen collects the view model's state and
 * chooses between the input form and a success card. The form reads every field from that state
 * and sends each edit, code request, submit and error dismissal back through view model calls. The
 * view model therefore owns all form data, while the composables keep only the picker's open flag
 * and its search text. CountryPickerDialog filters CountryCodes.ALL by a query and passes the
 * picked dial code to setCountryCode. After a success the screen waits, then either recreates the
 * host activity once or calls onBindSuccess, and a flag on the view model records whether the
 * recreate has happened.
 */
package org.callavia.phoneos.exchange.ui.binding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.fragment.app.FragmentActivity
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.ui.account.emitNavigateToUnbind
import org.callavia.phoneos.exchange.model.BindWalletResponse
import org.callavia.phoneos.ui.screen.components.AccentInfoCard
import org.callavia.phoneos.ui.screen.components.OutlinedListCard
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Entry composable. The view model defaults to hiltViewModel(), so it is scoped to the nearest
 * ViewModelStoreOwner. onBack is wired only to the top bar arrow, and onBindSuccess is called only
 * from the effect below. Both callbacks default to no-ops, so a caller that passes no
 * onBindSuccess and hosts the screen outside a FragmentActivity leaves the success card showing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddressBindingScreen(
    viewModel: AddressBindingViewModel = hiltViewModel(),
    onBack: () -> Unit = {},
    onBindSuccess: () -> Unit = {},
) {
    // Each new state value recomposes the screen. The form, the success card and the effect key
    // all read this one snapshot rather than the flow.
    val state by viewModel.state.collectAsState()
    // After a successful bind, keep the success card on screen for 2 s, then
    // recreate the hosting FragmentActivity once so it reloads with the new
    // binding. If the context is not a FragmentActivity, or the recreate has
    // already fired, onBindSuccess() runs instead. The effect is keyed on the
    // bound result, so a change of it cancels the pending delay.
    val context = LocalContext.current
    LaunchedEffect(state.boundResult) {
        if (state.boundResult != null) {
            // delay is cancellable. If the screen leaves composition, or boundResult changes
            // within the 2 s, neither the recreate nor onBindSuccess runs.
            delay(BIND_SUCCESS_DELAY_MS)
            val act = context as? FragmentActivity
            // The flag lives on the view model, not in composition, so it persists when the view
            // model outlives the recreate. The rebuilt activity then sees the same non-null
            // boundResult, runs this effect again, waits another 2 s and takes the onBindSuccess
            // branch. The user therefore sees the card for about 4 s in total.
            if (act != null && !viewModel.bindRecreateFired) {
                viewModel.bindRecreateFired = true
                // recreate() disposes this composition along with the activity. Nothing after this
                // line runs in the old instance.
                act.recreate()
            } else {
                onBindSuccess()
            }
        }
    }
    // The scrolled container colour matches the normal one, so the bar keeps the card colour while
    // the form scrolls under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = stringResource(R.string.binding_title),
                        color = CallaViaTheme.ex.textPrimary,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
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
                // Scroll the form; the IME padding keeps it above the keyboard.
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = ExchangeStyle.Spacing.pageHorizontal,
                    vertical = ExchangeStyle.Spacing.pageVertical,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Success card once bound (the LaunchedEffect above drives the
            // reload), the input form otherwise.
            val boundResult = state.boundResult
            // boundResult is first copied into a local val because the state is a delegated
            // property and cannot be smart-cast. The copy lets the non-null value reach
            // BindingSuccessCard directly.
            if (boundResult == null) {
                BindingInputForm(
                    state = state,
                    vm = viewModel,
                )
            } else {
                BindingSuccessCard(result = boundResult)
            }
        }
    }
}

/**
 * Wait, in milliseconds, before the effect acts on a successful bind. 2000L is 2 s, and the effect
 * applies the full wait again after a recreate.
 */
private const val BIND_SUCCESS_DELAY_MS = 2000L

/**
 * Emits its children straight into the caller's scrolling Column, so they stack there with no
 * container of their own. Every input, and the country selector, is disabled while
 * state.isSubmitting is true, so nothing can change mid-request.
 */
@Composable
private fun BindingInputForm(
    state: AddressBindingUiState,
    vm: AddressBindingViewModel,
) {
    // The open flag uses plain remember, not rememberSaveable. It resets to closed whenever the
    // form leaves composition, for example when the success card replaces it or the activity is
    // recreated.
    var showCountryPicker by remember { mutableStateOf(false) }
    if (showCountryPicker) {
        // Only the dial string goes to the view model. Both the selector and the list prepend "+"
        // themselves, so a dial of 44 is shown as +44. The dialog closes only because this
        // callback clears the flag; picking a row does not close it on its own.
        CountryPickerDialog(
            current = state.countryCode,
            onPick = { c ->
                vm.setCountryCode(c.dial)
                showCountryPicker = false
            },
            onDismiss = { showCountryPicker = false },
        )
    }

    Text(
        text = stringResource(R.string.binding_intro),
        color = CallaViaTheme.ex.textSecondary,
        fontSize = ExchangeStyle.Type.bodySmall,
    )

    Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

    // Account-type chip selector: mobile or e-mail.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection is derived from state.accountType, and a tap only asks the view model to
        // change it. Each chip's weight(1f) splits the row into two equal halves.
        AccountTypeChip(
            label = stringResource(R.string.binding_chip_mobile),
            selected = state.accountType == BindingAccountType.Mobile,
            onClick = { vm.setAccountType(BindingAccountType.Mobile) },
            modifier = Modifier.weight(1f),
        )
        AccountTypeChip(
            label = stringResource(R.string.binding_chip_email),
            selected = state.accountType == BindingAccountType.Email,
            onClick = { vm.setAccountType(BindingAccountType.Email) },
            modifier = Modifier.weight(1f),
        )
    }

    Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

    OutlinedListCard {
        Column(
            modifier = Modifier.padding(ExchangeStyle.cardPaddingLarge),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Both branches edit the same state.account through setAccount. Switching type keeps
            // whatever text the view model leaves there.
            if (state.accountType == BindingAccountType.Mobile) {
                // Country row: tappable country-code selector next to a
                // phone-keyboard account field.
                val countryDisplay = CountryCodes.byDial(state.countryCode)
                // byDial is used only for the flag. The code text beside it comes straight from
                // state.countryCode.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // clip comes before clickable, so the press ripple stays inside the 6 dp
                    // rounded shape that the background also uses.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(
                                CallaViaTheme.ex.chipBg,
                                RoundedCornerShape(6.dp),
                            )
                            .clickable(
                                enabled = !state.isSubmitting,
                                onClick = { showCountryPicker = true },
                            )
                            .padding(
                                horizontal = ExchangeStyle.Spacing.md,
                                vertical = ExchangeStyle.Spacing.sm,
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(text = countryDisplay.flag, fontSize = ExchangeStyle.Type.body)
                        Spacer(Modifier.width(ExchangeStyle.Spacing.xs))
                        Text(
                            text = "+${state.countryCode}",
                            color = CallaViaTheme.ex.textPrimary,
                            fontSize = ExchangeStyle.Type.body,
                        )
                        Icon(
                            Icons.Default.ArrowDropDown,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = CallaViaTheme.ex.textSecondary,
                        )
                    }
                    Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
                    // KeyboardType.Phone only chooses the soft keyboard. It does not filter typed
                    // or pasted characters, so any text reaches setAccount.
                    OutlinedTextField(
                        value = state.account,
                        onValueChange = vm::setAccount,
                        modifier = Modifier.weight(1f),
                        enabled = !state.isSubmitting,
                        placeholder = { Text(stringResource(R.string.binding_mobile_placeholder)) },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Phone,
                        ),
                        singleLine = true,
                    )
                }
            } else {
                OutlinedTextField(
                    value = state.account,
                    onValueChange = vm::setAccount,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isSubmitting,
                    placeholder = { Text(stringResource(R.string.binding_email_placeholder)) },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                    ),
                    singleLine = true,
                )
            }

            Spacer(Modifier.height(ExchangeStyle.Spacing.inputFieldGap))

            Row(verticalAlignment = Alignment.CenterVertically) {
                // NumberPassword picks a digit keypad. With no visual transformation set, the
                // typed code stays readable in the field.
                OutlinedTextField(
                    value = state.verifyCode,
                    onValueChange = vm::setVerifyCode,
                    modifier = Modifier.weight(1f),
                    enabled = !state.isSubmitting,
                    placeholder = { Text(stringResource(R.string.binding_code_placeholder)) },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                    ),
                    singleLine = true,
                )
                Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
                // Whether a code can be requested is decided entirely by state.canSendCode. The
                // label is a spinner while isSendingCode is true. Otherwise, a positive
                // codeCountdown fills the countdown string, so 42 is formatted into
                // binding_code_countdown. At 0 the label falls back to the plain send text.
                TextButton(
                    onClick = { vm.sendCode() },
                    enabled = state.canSendCode,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = CallaViaTheme.ex.orange,
                    ),
                ) {
                    if (state.isSendingCode) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(
                            text = if (state.codeCountdown > 0) {
                                stringResource(R.string.binding_code_countdown, state.codeCountdown)
                            } else {
                                stringResource(R.string.binding_code_send)
                            },
                            fontSize = ExchangeStyle.Type.bodySmall,
                        )
                    }
                }
            }
        }
    }

    Spacer(Modifier.height(ExchangeStyle.Spacing.ctaTopGap))
    // Enablement and the spinner come from two separate flags, canSubmit and isSubmitting, both
    // computed by the view model.
    PillCtaButton(
        text = stringResource(R.string.binding_submit),
        onClick = { vm.submit() },
        enabled = state.canSubmit,
        loading = state.isSubmitting,
    )

    // The banner shows while errorMsg is non-null. Dismissing it calls clearError, which removes
    // both the banner and the extra button below once the state updates.
    if (state.errorMsg != null) {
        Spacer(Modifier.height(ExchangeStyle.Spacing.md))
        BindingErrorBanner(msg = state.errorMsg!!, onDismiss = { vm.clearError() })
        // Error 8055 shows an extra CTA for unbinding the previously bound account.
        if (state.errorCode == 8055) {
            // This scope is created inside the conditional, so it exists only while this branch is
            // composed. When the error clears, the scope is cancelled along with any emission
            // still running. emitNavigateToUnbind() supplies the suspend block that launch runs.
            val scope = rememberCoroutineScope()
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            PillCtaButton(
                text = stringResource(R.string.binding_error_8055_unbind_cta),
                onClick = { scope.launch(block = emitNavigateToUnbind()) },
            )
        }
    }

    Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
    // The container uses the same yellow at 0.08 alpha, so the card shows a faint tint behind its
    // text, with the solid yellow as the accent.
    AccentInfoCard(
        accentColor = CallaViaTheme.ex.yellow,
        containerColor = CallaViaTheme.ex.yellow.copy(alpha = 0.08f),
        content = {
            Text(
                text = stringResource(R.string.binding_intro),
                fontSize = ExchangeStyle.Type.bodySmall,
            )
        },
    )
}

/**
 * Stateless chip. The selected flag sets the orange or chip background, white or primary text, and
 * semibold or normal weight. A tap changes nothing here until the caller passes a new selected
 * value.
 */
@Composable
fun AccountTypeChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Active chip uses an orange background and white text.
    val bg = if (selected) CallaViaTheme.ex.orange else CallaViaTheme.ex.chipBg
    // The Box draws the 20 dp pill and its background. The TextButton inside receives the clicks.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(bg)
            .padding(vertical = ExchangeStyle.Spacing.md),
        contentAlignment = Alignment.Center,
    ) {
        TextButton(
            onClick = onClick,
            colors = ButtonDefaults.textButtonColors(
                contentColor = if (selected) Color.White else CallaViaTheme.ex.textPrimary,
            ),
        ) {
            Text(
                text = label,
                fontSize = ExchangeStyle.Type.body,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}

/**
 * Success view built from the bind response. It shows a check icon, a title, the masked account if
 * there is one, and the notice about the coming reload.
 */
@Composable
private fun BindingSuccessCard(result: BindWalletResponse) {
    AccentInfoCard(
        accentColor = CallaViaTheme.ex.green,
        containerColor = CallaViaTheme.ex.greenBg,
        content = {
            androidx.compose.foundation.layout.Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(ExchangeStyle.Spacing.xxl),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = CallaViaTheme.ex.green,
                )
                Spacer(Modifier.height(ExchangeStyle.Spacing.md))
                Text(
                    text = stringResource(R.string.binding_success_title),
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.title,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                // The mobile mask takes priority over the e-mail mask. When both are null, shown
                // is "", and the account line below is skipped entirely.
                val shown = result.mobileMasked ?: result.emailMasked ?: ""
                if (shown.isNotEmpty()) {
                    Text(
                        text = stringResource(R.string.binding_success_account, shown),
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.bodySmall,
                    )
                }
                // Reload notice shown while the 2 s delay before the reload runs.
                Spacer(Modifier.height(ExchangeStyle.Spacing.md))
                Text(
                    text = stringResource(R.string.binding_success_reload),
                    color = CallaViaTheme.ex.orange,
                    fontSize = ExchangeStyle.Type.bodySmall,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            }
        },
    )
}

/**
 * Error row with an icon, the message and a dismiss button. The message's weight(1f) lets it take
 * all spare width and wrap, which keeps the dismiss button at the end even for long text.
 */
@Composable
fun BindingErrorBanner(msg: String, onDismiss: () -> Unit) {
    AccentInfoCard(
        accentColor = CallaViaTheme.ex.red,
        containerColor = CallaViaTheme.ex.redBg,
        content = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(ExchangeStyle.Spacing.md),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Default.ErrorOutline,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = CallaViaTheme.ex.red,
                )
                Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
                Text(
                    text = msg,
                    modifier = Modifier.weight(1f),
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.bodySmall,
                )
                TextButton(onClick = onDismiss) {
                    Text(
                        stringResource(R.string.binding_error_dismiss),
                        fontSize = ExchangeStyle.Type.bodySmall,
                    )
                }
            }
        },
    )
}

/**
 * Country search dialog. The query is local state, and the filtered list is recomputed only when
 * the query changes, because remember is keyed on it. Which countries match a given query,
 * including an empty one, is decided by Country.matches. onDismiss is called for dismiss requests
 * such as back or an outside tap.
 */
@Composable
fun CountryPickerDialog(
    current: String,
    onPick: (Country) -> Unit,
    onDismiss: () -> Unit,
) {
    var query by remember { mutableStateOf("") }
    val filtered = remember(query) {
        CountryCodes.ALL.filter { it.matches(query) }
    }
    Dialog(onDismissRequest = onDismiss) {
        // The Surface is capped at 560 dp tall. Within that cap, the list's weight(1f) gives it
        // the height left below the title and search field, so long results scroll inside the
        // dialog.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 560.dp),
            shape = RoundedCornerShape(16.dp),
            color = CallaViaTheme.ex.card,
        ) {
            Column(
                modifier = Modifier.padding(ExchangeStyle.Spacing.lg),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.binding_country_picker_title),
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.title,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(ExchangeStyle.Spacing.md))
                // Each keystroke replaces query, which triggers the keyed remember above to filter
                // again.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(stringResource(R.string.binding_country_search_placeholder)) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = CallaViaTheme.ex.orange,
                        unfocusedBorderColor = CallaViaTheme.ex.cardBorder,
                    ),
                )
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                LazyColumn(
                    modifier = Modifier.weight(1f),
                ) {
                    // LazyColumn requires each key to be unique, so every iso plus dial
                    // concatenation in CountryCodes.ALL must be distinct.
                    items(filtered, key = { it.iso + it.dial }) { country ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onPick(country) }
                                .padding(
                                    horizontal = ExchangeStyle.Spacing.md,
                                    vertical = ExchangeStyle.Spacing.md,
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(text = country.flag, fontSize = ExchangeStyle.Type.body)
                            Spacer(Modifier.width(ExchangeStyle.Spacing.md))
                            Text(
                                text = country.displayName,
                                modifier = Modifier.weight(1f),
                                // The currently selected dial code is highlighted.
                                color = if (country.dial == current) {
                                    CallaViaTheme.ex.orange
                                } else {
                                    CallaViaTheme.ex.textPrimary
                                },
                                fontSize = ExchangeStyle.Type.body,
                            )
                            Text(
                                text = "+${country.dial}",
                                color = CallaViaTheme.ex.textSecondary,
                                fontSize = ExchangeStyle.Type.body,
                            )
                        }
                    }
                }
            }
        }
    }
}
