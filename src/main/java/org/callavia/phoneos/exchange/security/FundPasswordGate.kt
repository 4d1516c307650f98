/*
 * Collects the fund password before a money operation, either by unlocking the copy kept in
 * FundPasswordVault with a biometric prompt or through a manual entry dialog, and provides the
 * forgot-password flow that sets or resets the password on the backend. FundPasswordGate picks the
 * path when it becomes active, and its manual dialog can hand off to FundPasswordResetFlow, whose
 * success feeds the new password into the same onPassword callback. FundPasswordResetFlow verifies
 * the user with biometrics or an explicit no-lock confirmation, then shows
 * FundPasswordResetDialog. That dialog owns input and validation, and the flow drives its
 * submitting and error state through setter callbacks. Submission goes to ExchangeRepository
 * either as a first-time set or, through resetFundPassword, as a wallet-signature reset, and both
 * successes write the new password into the vault.
 */
package org.callavia.phoneos.exchange.security

import android.content.Context
import android.view.WindowManager
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.fragment.app.FragmentActivity
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.launch
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.repository.ExchangeRepository
import org.callavia.phoneos.ui.screen.components.BiometricGate
import org.callavia.phoneos.ui.screen.components.ExchangeAlertDialog
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.ExchangeStyle

/**
 * Finishes a wallet-signature reset. On success it stores the new password in the vault, hides the
 * new-password dialog and passes the password to onReset. On failure it clears submitting so the
 * dialog can be used again, and shows either the server message or failedMessage.
 */
private suspend fun resetFundPassword(
    repository: ExchangeRepository,
    newPwd: String,
    vault: FundPasswordVault,
    onReset: (String) -> Unit,
    setNewPwdVisible: (Boolean) -> Unit,
    setSubmitting: (Boolean) -> Unit,
    setError: (String) -> Unit,
    failedMessage: String,
) {
    repository.resetFundPasswordByWalletSign(newPwd).fold(
        onSuccess = {
            vault.store(newPwd)
            setNewPwdVisible(false)
            onReset(newPwd)
        },
        onFailure = {
            setSubmitting(false)
            // 技术性错误信息（网络、异常堆栈等）不直接展示给用户，改用默认提示
            setError(it.message?.trim()?.takeIf(String::isNotBlank)?.let { m ->
                val safe = !Regex("(?i)http|exception|timeout|timed out|socket|unknownhost|ssl|cleartext| null |^null$|stack").containsMatchIn(
                    m
                )
                if (safe) m else failedMessage
            } ?: failedMessage)
        },
    )
}

/**
 * Prompts for the fund password, preferring biometrics:
 *  1. If a fund password is stored in the vault AND biometrics are available → show the
 *     biometric prompt.
 *  2. Biometric success → return the stored password via [onPassword] (no typing).
 *  3. Biometric error / nothing retrievable / nothing stored → show the manual dialog, which
 *     can also remember the password behind biometrics. Cancelling the prompt calls [onCancel].
 *
 * The manual dialog's forgot-password link opens [FundPasswordResetFlow]; a successful reset
 * hands the new password to [onPassword].
 */
@Composable
fun FundPasswordGate(
    active: Boolean,
    onPassword: (String) -> Unit,
    onCancel: () -> Unit
) {
    // While inactive nothing below runs, so the remembered state is dropped and each activation
    // starts with both dialogs hidden and the biometric check run again.
    if (!active) return
    val context = LocalContext.current
    // Biometric prompts need a FragmentActivity; in any other context the gate goes straight to
    // manual entry and the remember option is hidden.
    val activity = context as? FragmentActivity
    val vault = rememberFundPasswordVault()
    // Checked once and kept for this composition, so a change in enrolment while the gate is
    // showing is not picked up.
    val availability = remember { BiometricGate.checkAvailability(context) }
    val biometricUsable = activity != null && availability == BiometricGate.BiometricAvailability.AVAILABLE

    var showManual by remember { mutableStateOf(false) }
    // Forgot-password reset flow.
    var showReset by remember { mutableStateOf(false) }
    // Read here because stringResource is composable and cannot be called inside the onReset
    // callback where the toast is shown.
    val resetDone = stringResource(R.string.fund_pwd_reset_success)

    // Keyed on active, which is always true past the early return, so the choice between biometric
    // and manual entry runs once per activation.
    LaunchedEffect(active) {
        if (vault.hasStored() && biometricUsable) {
            BiometricGate.authenticate(
                activity = activity!!,
                title = "验证身份",
                subtitle = "用于提交资金操作"
            ) { result ->
                when (result) {
                    is BiometricGate.Result.Success -> {
                        // If decryption fails, retrieve clears the vault and returns null, so the
                        // user types the password now and the next activation skips the biometric
                        // prompt.
                        val pwd = vault.retrieve()
                        if (pwd != null) onPassword(pwd) else showManual = true
                    }
                    is BiometricGate.Result.UserCanceled -> onCancel()
                    // Error → fall back to manual entry.
                    is BiometricGate.Result.Error -> showManual = true
                }
            }
        } else {
            // With nothing stored or no usable biometrics, manual entry is the only path.
            showManual = true
        }
    }

    // Dismiss and forgot both hide this dialog first, so the manual dialog and the reset flow are
    // never shown together.
    if (showManual) {
        FundPasswordManualDialog(
            canRemember = biometricUsable,
            onDismiss = {
                showManual = false
                onCancel()
            },
            onForgot = {
                showManual = false
                showReset = true
            },
            onSubmit = { pwd, remember ->
                showManual = false
                if (remember && activity != null) {
                    // One-time: confirm biometrics before storing. The password is used for
                    // this submission regardless of whether the confirmation passes.
                    BiometricGate.authenticate(
                        activity = activity,
                        title = "开启生物识别代输",
                        subtitle = "验证后记住资金密码"
                    ) { r ->
                        if (r is BiometricGate.Result.Success) vault.store(pwd)
                        onPassword(pwd)
                    }
                } else {
                    // Without the remember flag, or without an activity, the typed password passes
                    // straight through and nothing is stored.
                    onPassword(pwd)
                }
            }
        )
    }

    // Reached from the manual dialog's forgot-password link.
    FundPasswordResetFlow(
        active = showReset,
        onReset = { newPwd ->
            showReset = false
            Toast.makeText(context, resetDone, Toast.LENGTH_SHORT).show()
            // Resume the action the user was gating with the just-set password.
            onPassword(newPwd)
        },
        onDismiss = {
            showReset = false
            onCancel()
        }
    )
}

/**
 * Only collects input and reports through callbacks; hiding the dialog and storing the password
 * are left to FundPasswordGate.
 */
@Composable
private fun FundPasswordManualDialog(
    canRemember: Boolean,
    onDismiss: () -> Unit,
    onForgot: () -> Unit,
    onSubmit: (password: String, remember: Boolean) -> Unit
) {
    // These values live only while the dialog is composed, so reopening it starts with an empty
    // field.
    var password by remember { mutableStateOf("") }
    // Starts checked whenever remembering is possible, so submitting without touching the box opts
    // in to biometric storage.
    var rememberPwd by remember { mutableStateOf(canRemember) }
    // If biometrics aren't usable there's nothing to "remember behind", so it's a plain entry.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = CallaViaTheme.ex.card,
        title = { Text("资金密码", color = CallaViaTheme.ex.textPrimary) },
        text = {
            Column(Modifier.fillMaxWidth()) {
                // Block screenshots of the secret input.
                SecureDialogFlag()
                // The entry is not checked against the placeholder's length; confirm only requires
                // non-blank text.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    placeholder = { Text("请输入 8-16 位资金密码") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = CallaViaTheme.ex.orange,
                        unfocusedBorderColor = CallaViaTheme.ex.cardBorder,
                        cursorColor = CallaViaTheme.ex.orange,
                        focusedTextColor = CallaViaTheme.ex.textPrimary,
                        unfocusedTextColor = CallaViaTheme.ex.textPrimary
                    ),
                    modifier = Modifier.fillMaxWidth()
                )
                // The checkbox row is left out when canRemember is false, and the submitted flag
                // is then forced to false as well.
                if (canRemember) {
                    Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = rememberPwd,
                            onCheckedChange = { rememberPwd = it },
                            colors = CheckboxDefaults.colors(
                                checkedColor = CallaViaTheme.ex.orange,
                                uncheckedColor = CallaViaTheme.ex.cardBorder
                            )
                        )
                        Text(
                            text = "记住并用生物识别解锁",
                            color = CallaViaTheme.ex.textSecondary,
                            fontSize = ExchangeStyle.Type.captionSmall
                        )
                    }
                }
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                // Clicking calls onForgot, which closes this dialog and starts
                // FundPasswordResetFlow.
                Text(
                    text = stringResource(R.string.fund_pwd_forgot),
                    color = CallaViaTheme.ex.orange,
                    fontSize = ExchangeStyle.Type.captionSmall,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.clickable(onClick = onForgot)
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { if (password.isNotBlank()) onSubmit(password, rememberPwd && canRemember) }
            ) {
                // The button stays enabled; with a blank entry the click does nothing and the
                // label is greyed.
                Text(
                    "确认",
                    color = if (password.isNotBlank()) CallaViaTheme.ex.orange else CallaViaTheme.ex.textSecondary,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/** Sets FLAG_SECURE on the Compose dialog window so the secret input can't be captured in
 *  screenshots or recordings. No-op if the host window can't be found. */
@Composable
private fun SecureDialogFlag() {
    val view = LocalView.current
    // Keyed on Unit, so the flag is set once, after the dialog content is first composed.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        // Passing FLAG_SECURE as both the value and the mask sets that flag and leaves every other
        // window flag as it was.
        dialogWindow?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    }
}

/** Resolves the vault from the application's Hilt entry point. */
@Composable
fun rememberFundPasswordVault(): FundPasswordVault {
    // The application context keeps the remembered lookup free of any activity reference, and
    // because the vault is a Hilt singleton every call site gets the same instance.
    val context = LocalContext.current.applicationContext
    return remember {
        EntryPointAccessors.fromApplication(context, FundPasswordVaultEntryPoint::class.java)
            .fundPasswordVault()
    }
}

@Composable
fun rememberExchangeRepository(): org.callavia.phoneos.exchange.repository.ExchangeRepository {
    val context = LocalContext.current.applicationContext
    return remember {
        EntryPointAccessors.fromApplication(context, ExchangeRepositoryEntryPoint::class.java)
            .exchangeRepository()
    }
}

/**
 * "Forgot fund password" flow.
 *
 * Sequence: biometric check (without a screen lock, a prompt instead offers to continue
 * directly or open the security settings) → new-password dialog → submit through the
 * repository; on success [onReset] receives the new password.
 */
@Composable
fun FundPasswordResetFlow(
    active: Boolean,
    onReset: (newPassword: String) -> Unit,
    onDismiss: () -> Unit
) {
    // As in FundPasswordGate, nothing runs while inactive, and the flow restarts from verification
    // each time active becomes true.
    if (!active) return
    val context = LocalContext.current
    val activity = context as? FragmentActivity
    val vault = rememberFundPasswordVault()
    val repository = rememberExchangeRepository()
    val scope = rememberCoroutineScope()

    // Strings are read during composition because the callbacks and the coroutine below cannot
    // call stringResource.
    val noLockMsg = stringResource(R.string.fund_pwd_reset_no_lock)
    val bioTitle = stringResource(R.string.fund_pwd_reset_biometric_title)
    val bioSubtitle = stringResource(R.string.fund_pwd_reset_biometric_subtitle)
    // Generic submit failure, shown in the dialog.
    val defaultFailMsg = stringResource(R.string.fund_pwd_reset_failed)

    // These flags track the two visible stages: the password dialog here and the no-lock prompt
    // below. The biometric prompt itself is not held in state.
    var showNewPassword by remember { mutableStateOf(false) }
    var showNoLockConfirm by remember { mutableStateOf(false) }
    // Set-or-change, decided by the backend's fund-password status; stays false (change flow)
    // when the status lookup fails.
    var isFirstSetup by remember { mutableStateOf(false) }
    androidx.compose.runtime.LaunchedEffect(active) {
        if (active) {
            // getFundPasswordSet reports whether a password already exists, so true means the
            // change or reset path and false means first setup.
            repository.getFundPasswordSet().onSuccess { isFirstSetup = !it }
        }
    }

    // Runs alongside the status lookup above; both are keyed on active and start when the flow
    // opens.
    androidx.compose.runtime.LaunchedEffect(active) {
        // Without a FragmentActivity the flow ends immediately, before either verification path is
        // offered.
        if (activity == null) {
            onDismiss()
            return@LaunchedEffect
        }
        when (BiometricGate.checkAvailability(context)) {
            BiometricGate.BiometricAvailability.AVAILABLE -> {
                // Any result other than Success, including cancel and error, ends the whole flow.
                BiometricGate.authenticate(activity, bioTitle, bioSubtitle) { result ->
                    if (result is BiometricGate.Result.Success) showNewPassword = true else onDismiss()
                }
            }
            // A missing screen lock and unsupported hardware both lead to the same confirmation
            // prompt.
            BiometricGate.BiometricAvailability.NO_LOCK_SCREEN,
            BiometricGate.BiometricAvailability.UNSUPPORTED -> showNoLockConfirm = true
        }
    }

    if (showNoLockConfirm) {
        // Confirm skips verification and goes to the new password. The dismiss-text button opens
        // the security settings and ends the flow. Dismissing the dialog only ends the flow.
        ExchangeAlertDialog(
            title = stringResource(R.string.fund_pwd_reset_nolock_title),
            text = stringResource(R.string.fund_pwd_reset_nolock_body),
            confirmText = stringResource(R.string.fund_pwd_reset_nolock_direct),
            dismissText = stringResource(R.string.fund_pwd_reset_nolock_goto),
            onConfirm = {
                showNoLockConfirm = false
                showNewPassword = true
            },
            onDismissText = {
                showNoLockConfirm = false
                BiometricGate.openSecuritySettings(context)
                onDismiss()
            },
            onDismiss = {
                showNoLockConfirm = false
                onDismiss()
            }
        )
    }

    if (showNewPassword) {
        // isFirstSetup is read when submit is pressed, so whatever value the status lookup has set
        // by then chooses the backend call.
        FundPasswordResetDialog(
            isFirstSetup = isFirstSetup,
            onDismiss = {
                showNewPassword = false
                onDismiss()
            },
            onSubmit = { newPwd, setSubmitting, setError ->
                setSubmitting(true)
                setError(null)
                scope.launch {
                    // The wallet-signature path stores the password and reports success or failure
                    // itself, including the filtering of error messages.
                    if (!isFirstSetup) {
                        // Forgotten password: reset by wallet signature.
                        resetFundPassword(repository, newPwd, vault, onReset, { showNewPassword = it }, setSubmitting, setError, defaultFailMsg)
                        // Returns so the first-setup call below does not also run.
                        return@launch
                    }
                    // Submitting is cleared as soon as the call returns, whether it succeeded or
                    // failed.
                    val result = repository.setFundPassword(newPwd)
                    setSubmitting(false)
                    // Unlike the reset path, any failure here shows defaultFailMsg and never the
                    // server's message.
                    result
                        .onSuccess {
                            // The old vault copy is now stale — replace it with the new password.
                            vault.clear()
                            vault.store(newPwd)
                            // The dialog is hidden before onReset, which the gate uses to close
                            // the flow and pass the password on.
                            showNewPassword = false
                            onReset(newPwd)
                        }
                        .onFailure { setError(defaultFailMsg) }
                }
            }
        )
    }
}

/**
 * Shared by first setup and reset: isFirstSetup only switches the title and hint, and the caller
 * decides what submit does.
 */
@Composable
private fun FundPasswordResetDialog(
    isFirstSetup: Boolean = false,
    onDismiss: () -> Unit,
    onSubmit: (newPassword: String, setSubmitting: (Boolean) -> Unit, setError: (String?) -> Unit) -> Unit
) {
    // submitting and errorMsg are also changed by the caller through the setters passed to
    // onSubmit.
    var newPwd by remember { mutableStateOf("") }
    var confirmPwd by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }

    // Rule: 8–16 chars, ≥1 upper, ≥1 lower, ≥1 digit. Validate before enabling the button.
    val pwdValid = newPwd.length in 8..16 &&
        newPwd.any { it.isUpperCase() } &&
        newPwd.any { it.isLowerCase() } &&
        newPwd.any { it.isDigit() }
    val confirmMatches = newPwd == confirmPwd
    // Requiring no request in flight keeps a second tap from submitting again. For example,
    // "Abcdef12" passes every check in pwdValid, while "abcdef12" fails for lack of an upper-case
    // letter.
    val canSubmit = !submitting && pwdValid && confirmMatches

    // Outside taps and back presses are ignored while submitting, so the dialog cannot close in
    // the middle of a request.
    AlertDialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        containerColor = CallaViaTheme.ex.card,
        title = {
            Text(
                text = stringResource(if (isFirstSetup) R.string.fund_pwd_setup_title else R.string.fund_pwd_reset_title),
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.title,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(Modifier.fillMaxWidth()) {
                SecureDialogFlag()
                Text(
                    text = stringResource(if (isFirstSetup) R.string.fund_pwd_setup_hint else R.string.fund_pwd_reset_hint),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.caption
                )
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                ResetPwdField(
                    label = stringResource(R.string.fund_pwd_new),
                    value = newPwd,
                    onChange = { newPwd = it }
                )
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                ResetPwdField(
                    label = stringResource(R.string.fund_pwd_confirm),
                    value = confirmPwd,
                    onChange = { confirmPwd = it }
                )
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                Text(
                    text = stringResource(R.string.fund_pwd_rule),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.caption
                )
                // Only the first failing rule is shown, in the order length, charset, mismatch.
                // For example, "abc" breaks both length and charset but shows only the length
                // message. A mismatch is reported only once the confirm field has text.
                val inlineError = when {
                    newPwd.isEmpty() -> null
                    newPwd.length !in 8..16 -> stringResource(R.string.fund_pwd_err_length)
                    !newPwd.any { it.isUpperCase() } || !newPwd.any { it.isLowerCase() } || !newPwd.any { it.isDigit() } ->
                        stringResource(R.string.fund_pwd_err_charset)
                    confirmPwd.isNotEmpty() && !confirmMatches -> stringResource(R.string.fund_pwd_mismatch)
                    else -> null
                }
                if (inlineError != null) {
                    Text(text = inlineError, color = CallaViaTheme.ex.red, fontSize = ExchangeStyle.Type.caption)
                }
                // This is the caller's error from the last submit; it is cleared through
                // setError(null) when the next submit starts.
                if (errorMsg != null) {
                    Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
                    // The !! is needed because a delegated local variable is not smart-cast after
                    // the null check.
                    Text(text = errorMsg!!, color = CallaViaTheme.ex.red, fontSize = ExchangeStyle.Type.caption)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSubmit(newPwd, { submitting = it }, { errorMsg = it }) },
                enabled = canSubmit
            ) {
                Text(
                    text = stringResource(R.string.common_confirm),
                    color = if (canSubmit) CallaViaTheme.ex.orange else CallaViaTheme.ex.textSecondary,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !submitting) {
                Text(stringResource(R.string.fund_pwd_cancel))
            }
        }
    )
}

/**
 * Each field keeps its own visible flag, so the new and confirm fields can be shown or hidden
 * separately.
 */
@Composable
private fun ResetPwdField(
    label: String,
    value: String,
    onChange: (String) -> Unit
) {
    var visible by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        placeholder = { Text(label, color = CallaViaTheme.ex.textSecondary) },
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) {
                // The description follows the state: the hide string while the text is visible,
                // the show string while it is masked.
                val pwdDesc = stringResource(if (visible) R.string.fund_pwd_hide else R.string.fund_pwd_show)
                Icon(
                    imageVector = if (visible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                    contentDescription = pwdDesc,
                    tint = CallaViaTheme.ex.textSecondary
                )
            }
        },
        shape = RoundedCornerShape(8.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = CallaViaTheme.ex.orange,
            unfocusedBorderColor = CallaViaTheme.ex.cardBorder,
            cursorColor = CallaViaTheme.ex.orange,
            focusedTextColor = CallaViaTheme.ex.textPrimary,
            unfocusedTextColor = CallaViaTheme.ex.textPrimary
        ),
        modifier = Modifier.fillMaxWidth()
    )
}
