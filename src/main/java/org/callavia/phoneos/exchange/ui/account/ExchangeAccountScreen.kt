/*
 * Renders the Me tab from ExchangeAccountViewModel's state and a set of local flags, each of which
 * decides whether one dialog or bottom sheet is on screen. On entry it loads the wallet list, the
 * account data and the announcements, and the header, subtotals, shortcuts and sections then
 * follow the state as it changes. Taps call the view model, flip a flag, or pass a route string to
 * onNavigate. The overlays are composed after the scrolling body and each one clears its own flag
 * to close. Theme and face unlock are read and written through their preference objects, not
 * through the view model.
 */
package org.callavia.phoneos.exchange.ui.account

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.fragment.app.FragmentActivity
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.launch
import org.callavia.phoneos.R
import org.callavia.phoneos.announcement.AnnouncementViewModel
import org.callavia.phoneos.core.Constants
import org.callavia.phoneos.exchange.ui.binding.WalletImportEntry
import org.callavia.phoneos.ui.screen.components.BiometricGate
import org.callavia.phoneos.ui.screen.components.ExchangeAlertDialog
import org.callavia.phoneos.ui.screen.components.ExchangeCustomDialog
import org.callavia.phoneos.ui.screen.components.ExchangeSecondaryButton
import org.callavia.phoneos.ui.screen.components.ExchangeSnackbarHost
import org.callavia.phoneos.ui.screen.components.ExchangeTextField
import org.callavia.phoneos.ui.screen.components.FaceUnlockPreferences
import org.callavia.phoneos.ui.screen.components.LanguageSwitchDialog
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.ThemePreferences

/**
 * The Me tab (route `mine`, and `exchange_account`): the active wallet of the exchange account and
 * its menu, which switches, creates, imports or deletes wallets (each change signs in again for the
 * new active wallet) and leads to binding or unbinding the old account; the sign-in badge, the CEX
 * and on-chain subtotals, the shortcuts, and the info, membership, security, general, about and
 * advanced sections. Receiving and exporting are the host's routes; [onNavigate] opens any other.
 */
@Composable
fun ExchangeAccountScreen(
    onBack: () -> Unit,
    onNavigateReceive: () -> Unit,
    onExportPrivateKey: () -> Unit,
    onExportMnemonic: () -> Unit,
    onNavigate: (String) -> Unit,
    viewModel: ExchangeAccountViewModel = hiltViewModel(),
    announcements: AnnouncementViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Each flag drives one overlay composed at the end of this function. They live in remember, so
    // all overlays close when the screen leaves composition.
    var showMenu by remember { mutableStateOf(false) }
    var showSwitcher by remember { mutableStateOf(false) }
    var showImport by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    var advancedOpen by remember { mutableStateOf(false) }
    var showLanguage by remember { mutableStateOf(false) }
    var showLogout by remember { mutableStateOf(false) }
    var showFundPwd by remember { mutableStateOf(false) }
    var confirmLine by remember { mutableStateOf(false) }
    // This is seeded once from the view model's plain getter, which is not observable, and then
    // kept in step by hand when the switch changes.
    var standardization by remember { mutableStateOf(viewModel.standardizationEnabled) }
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    val unread by announcements.state.collectAsState()
    // Snackbar texts are resolved here during composition, because the callbacks that show them
    // run outside composition and cannot call stringResource.
    val faceUnlockOn = stringResource(R.string.face_unlock_enabled_toast)
    val faceUnlockOff = stringResource(R.string.face_unlock_disabled_toast)
    val fundPwdDone = stringResource(R.string.fund_pwd_success)
    // Another part of the app can ask for the import sheet through WalletImportEntry; the effect
    // below opens it and then consumes the request.
    val importRequested by WalletImportEntry.requested.collectAsState()
    // Runs once per entry. loadAccountList fills the wallets and active index, and loadData reads
    // the sign-in state and, when signed in, the user data.
    LaunchedEffect(Unit) { viewModel.loadAccountList(); viewModel.loadData(); announcements.load() }
    // The effect reruns whenever the flag changes but acts only when it is true. A rerun after the
    // flag goes back to false does nothing.
    LaunchedEffect(importRequested) { if (importRequested) { showImport = true; WalletImportEntry.consume() } }

    // The active wallet is matched by its index field, not by list position, so it is null until
    // the list holds a slot with the active index.
    val active = state.accountList.firstOrNull { it.index == state.activeAccountIndex }
    // Only an "ok" result closes the dialog and shows the snackbar; any other non-null value is
    // error text that stays inside the dialog. Clearing the result afterwards returns it to null,
    // so a later "ok" changes the key and triggers this effect again.
    LaunchedEffect(state.fundPwdResult) {
        if (state.fundPwdResult == "ok") {
            showFundPwd = false
            scope.launch(block = showFundPwdResetDone(snackbar, fundPwdDone))
            viewModel.clearFundPwdResult()
        }
    }
    Box(Modifier.fillMaxSize()) {
        // The whole body scrolls as one column. The snackbar host is its sibling in the Box, so it
        // stays pinned to the bottom edge.
        Column(Modifier.fillMaxSize().background(CallaViaTheme.ex.card).verticalScroll(rememberScrollState())) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = CallaViaTheme.ex.textPrimary) }
            }
            Column(Modifier.fillMaxWidth().padding(ExchangeStyle.Spacing.lg)) {
                Text(active?.label.orEmpty(), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.titleLarge, fontWeight = FontWeight.Bold)
                // Without a wallet address the unknown text shows, and the second line appears
                // only when a Solana address was loaded.
                Text(state.walletAddress ?: stringResource(R.string.account_pid_unknown), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
                state.activeSolAddress?.let { Text(it, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption) }
                // A running retry overrides the stored badge, so "logging in" shows while
                // authBadge may still be NotLoggedIn.
                val badge = when {
                    state.isRetryingLogin -> R.string.account_badge_logging_in
                    state.authBadge == AuthBadgeState.Verified -> R.string.account_badge_verified
                    state.authBadge == AuthBadgeState.NotKyc -> R.string.account_badge_unverified_action
                    else -> R.string.account_badge_not_logged_in
                }
                Text(
                    stringResource(badge),
                    Modifier.clickable {
                        // The click looks only at authBadge. NotLoggedIn retries sign-in unless a
                        // retry is already running, NotKyc opens verification, and Verified does
                        // nothing.
                        when (state.authBadge) {
                            AuthBadgeState.NotLoggedIn -> if (!state.isRetryingLogin) viewModel.retryLogin()
                            AuthBadgeState.NotKyc -> onNavigate("kyc_real_verify")
                            AuthBadgeState.Verified -> Unit
                        }
                    }.padding(vertical = ExchangeStyle.Spacing.xs),
                    color = CallaViaTheme.ex.orange,
                    fontSize = ExchangeStyle.Type.caption,
                )
                // retryLogin stores this fixed code as its error. It is mapped to localized text
                // here, and other error values do not show in this spot.
                if (state.error == "retry_login_failed") {
                    Text(stringResource(R.string.account_retry_login_failed), color = CallaViaTheme.ex.red, fontSize = ExchangeStyle.Type.caption)
                }
                OutlinedButton(onClick = { showMenu = true }, Modifier.padding(top = ExchangeStyle.Spacing.md)) {
                    Text(stringResource(R.string.account_menu_title))
                }
                Text(stringResource(R.string.account_total_assets), Modifier.padding(top = ExchangeStyle.Spacing.md), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
                // Missing subtotals count as 0 in the sum, so CEX 100.00 with no chain value yet
                // shows ¥100.00, and two nulls show ¥0.00.
                Text(
                    "¥" + "%.2f".format((state.cexSubtotalCny ?: 0.0) + (state.chainSubtotalCny ?: 0.0)),
                    color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.titleLarge, fontWeight = FontWeight.Bold,
                )
                // Each part reports its own state. A missing CEX value shows "--". The chain part
                // shows "--" after a failed load, "…" while no value has arrived, and otherwise
                // its amount.
                Text(
                    stringResource(R.string.account_src_cex) + " " + (state.cexSubtotalCny?.let { "¥%.2f".format(it) } ?: "--") + "   " +
                        stringResource(R.string.account_src_chain) + " " +
                        (if (state.chainSubtotalFailed) "--" else state.chainSubtotalCny?.let { "¥%.2f".format(it) } ?: "…"),
                    color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption,
                )
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = ExchangeStyle.Spacing.sm)) {
                Shortcut(stringResource(R.string.account_shortcut_assets)) { onNavigate("account_assets") }
                Shortcut(stringResource(R.string.account_shortcut_invite)) { onNavigate("account_invite") }
                Shortcut(stringResource(R.string.account_shortcut_news)) { onNavigate("account_news") }
                Shortcut(stringResource(R.string.account_shortcut_rewards)) { onNavigate("account_rewards") }
                // The count is added only when above zero, so three unread announcements read as
                // the label followed by " (3)".
                val count = unread.unreadIds.size
                Shortcut(stringResource(R.string.account_shortcut_announcement) + if (count > 0) " ($count)" else "") { onNavigate("announcements") }
            }

            SectionTitle(R.string.account_section_info)
            val user = state.userInfo
            // The value shown is chosen in order: a resolve in progress, then the PID resolved for
            // this wallet, then the signed-in user's id, else the not-logged-in text. A tap always
            // calls resolvePid, which returns at once when there is no wallet address.
            AccountRow(
                stringResource(R.string.account_pid_label),
                when {
                    state.isResolvingPid -> stringResource(R.string.account_pid_logging_in)
                    state.resolvedPid != null -> state.resolvedPid.toString()
                    user != null -> user.userId.toString()
                    else -> stringResource(R.string.account_pid_not_logged_in)
                },
            ) { viewModel.resolvePid() }
            // The candidate list is shown only when more than one candidate came back.
            state.resolvedPidCandidates?.takeIf { it.size > 1 }?.let {
                Text(it.joinToString(), Modifier.padding(horizontal = ExchangeStyle.Spacing.lg), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
            }
            // These rows need loaded user info. Missing contact fields show the unbound text, and
            // the empty click lambdas leave the rows inert.
            if (user != null) {
                val bound = stringResource(R.string.account_value_bound)
                val unbound = stringResource(R.string.account_value_unbound)
                AccountRow(stringResource(R.string.account_label_email), user.email ?: unbound) {}
                AccountRow(stringResource(R.string.account_label_phone), user.mobile ?: unbound) {}
                AccountRow(stringResource(R.string.account_label_realname), user.realName ?: unbound) {}
                AccountRow(stringResource(R.string.account_label_google_2fa), if (user.googleAuth) bound else unbound) {}
                // Only an unset fund password opens the set dialog; once it is set, tapping the
                // row does nothing.
                AccountRow(
                    stringResource(R.string.account_label_fund_password),
                    stringResource(if (user.fundPasswordSet) R.string.account_value_set else R.string.account_value_not_set),
                ) { if (!user.fundPasswordSet) showFundPwd = true }
            }

            // The membership section appears only after agent info loads, and the tier falls back
            // to the raw level when there is no label.
            state.agentInfo?.let { agent ->
                SectionTitle(R.string.account_section_membership)
                AccountRow(stringResource(R.string.account_membership_tier), agent.levelLabel ?: agent.level) {}
                AccountRow(stringResource(R.string.account_membership_streak), stringResource(R.string.account_membership_streak_format, agent.loginStreak)) {}
                AccountRow(stringResource(R.string.account_membership_invited), stringResource(R.string.account_membership_invited_format, agent.invitedCount)) {}
                AccountRow(stringResource(R.string.account_membership_probe), "%.2f".format(agent.probeBalance)) {}
            }

            SectionTitle(R.string.account_section_security)
            AccountRow(stringResource(R.string.account_security_kyc)) { onNavigate("kyc_real_verify") }
            AccountRow(stringResource(R.string.account_security_wallet_manage)) { showMenu = true }

            SectionTitle(R.string.account_section_general)
            // Only MODE_DARK counts as on, so any other stored mode shows the switch off. Toggling
            // writes dark for on and light for off.
            val dark = ThemePreferences.themeMode.value == ThemePreferences.MODE_DARK
            AccountSwitch(stringResource(R.string.account_general_theme), dark) {
                ThemePreferences.setThemeMode(context, if (it) ThemePreferences.MODE_DARK else ThemePreferences.MODE_LIGHT)
            }
            // Turning off just stores false and shows the off text. Turning on needs a
            // FragmentActivity and available biometrics, and the setting is enabled only after a
            // successful prompt, so a failed or cancelled prompt leaves it as it was. Without
            // either condition the setting is forced off and the off text shows.
            AccountSwitch(stringResource(R.string.account_general_face_unlock), FaceUnlockPreferences.enabled.value) { wantOn ->
                val activity = context as? FragmentActivity
                if (!wantOn) {
                    FaceUnlockPreferences.setEnabled(context, false)
                    scope.launch(block = showFaceUnlockToast(snackbar, false, faceUnlockOn, faceUnlockOff))
                } else if (activity != null && BiometricGate.checkAvailability(context) == BiometricGate.BiometricAvailability.AVAILABLE) {
                    BiometricGate.authenticate(activity, faceUnlockOn, "") { result ->
                        if (result is BiometricGate.Result.Success) {
                            FaceUnlockPreferences.setEnabled(context, true)
                            scope.launch(block = showFaceUnlockToast(snackbar, true, faceUnlockOn, faceUnlockOff))
                        }
                    }
                } else {
                    FaceUnlockPreferences.forceDisable(context)
                    scope.launch(block = showFaceUnlockToast(snackbar, false, faceUnlockOn, faceUnlockOff))
                }
            }
            // A placeholder row: it shows the "soon" value and has no action.
            AccountRow(stringResource(R.string.account_general_notification), stringResource(R.string.account_general_soon)) {}
            AccountRow(stringResource(R.string.account_language_title), stringResource(R.string.account_language_action)) { showLanguage = true }
            Text(
                stringResource(R.string.account_language_hint),
                Modifier.padding(horizontal = ExchangeStyle.Spacing.lg),
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.caption,
            )

            SectionTitle(R.string.account_section_about)
            AccountRow(stringResource(R.string.account_about_feedback)) { onNavigate("feedback") }
            AccountRow(stringResource(R.string.account_about_version), Constants.APP_VERSION_NAME) {}
            // Logout is offered only while signed in, and a tap opens a confirmation rather than
            // logging out at once.
            if (state.isLoggedIn) AccountRow(stringResource(R.string.account_about_logout)) { showLogout = true }

            // The advanced section starts collapsed each time the screen is composed anew, and the
            // trailing icon toggles it.
            SectionTitle(R.string.account_section_advanced) {
                IconButton(onClick = { advancedOpen = !advancedOpen }) {
                    Icon(
                        if (advancedOpen) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                        stringResource(R.string.account_advanced_expand_cd),
                        tint = CallaViaTheme.ex.textSecondary,
                    )
                }
            }
            if (advancedOpen) {
                Text(
                    stringResource(R.string.account_advanced_warning),
                    Modifier.padding(horizontal = ExchangeStyle.Spacing.lg),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.caption,
                )
                // The line switch goes through the confirm dialog below, which reads the current
                // line when it is composed.
                AccountRow(stringResource(R.string.dev_env_switch_title)) { confirmLine = true }
                // The view model is changed first and then the local mirror, so the switch redraws
                // with the value just applied, and the toast states which way it went.
                AccountSwitch(stringResource(R.string.dev_std_toggle_title), standardization) {
                    viewModel.setStandardization(it)
                    standardization = it
                    Toast.makeText(context, if (it) R.string.dev_std_toggle_on_body else R.string.dev_std_toggle_off_body, Toast.LENGTH_SHORT).show()
                }
                AccountRow(stringResource(R.string.account_advanced_open_dev)) { onNavigate("settings") }
            }
        }
        ExchangeSnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    // The overlays below are composed only while their flags are set. Each confirm action clears
    // its flag together with the view model call.
    if (showLanguage) LanguageSwitchDialog(onDismiss = { showLanguage = false })
    if (showLogout) {
        ExchangeAlertDialog(
            onDismiss = { showLogout = false },
            title = stringResource(R.string.account_logout_confirm_title),
            text = stringResource(R.string.account_logout_confirm_body),
            confirmText = stringResource(R.string.account_logout_confirm_ok),
            onConfirm = { showLogout = false; viewModel.logout() },
            dismissText = stringResource(R.string.account_logout_confirm_cancel),
            onDismissText = { showLogout = false },
            confirmDanger = true,
        )
    }
    if (confirmLine) {
        // With the primary line active, the dialog uses the to-test texts and switchLine moves to
        // the fallback origin; otherwise it uses the to-prod texts and moves back to the primary
        // origin.
        val toTest = viewModel.isPrimaryLine
        ExchangeAlertDialog(
            onDismiss = { confirmLine = false },
            title = stringResource(R.string.dev_env_switch_title),
            text = stringResource(if (toTest) R.string.dev_env_switch_to_test_body else R.string.dev_env_switch_to_prod_body),
            confirmText = stringResource(if (toTest) R.string.dev_env_switch_to_test else R.string.dev_env_switch_to_prod),
            onConfirm = { confirmLine = false; viewModel.switchLine() },
            dismissText = stringResource(R.string.action_cancel),
            onDismissText = { confirmLine = false },
        )
    }
    // The error argument drops "ok", so a success never shows as error text. Dismissing also
    // clears any old result, so a reopened dialog starts without one.
    if (showFundPwd) {
        FundPasswordSetDialog(
            submitting = state.isSubmittingFundPwd,
            error = state.fundPwdResult?.takeIf { it != "ok" },
            onSubmit = { viewModel.setFundPassword(it) },
            onDismiss = { showFundPwd = false; viewModel.clearFundPwdResult() },
        )
    }

    // Every menu action clears showMenu before it opens the next overlay or calls out, so the menu
    // is gone when the next sheet appears.
    if (showMenu) {
        WalletMenuBottomSheet(
            activeAddress = state.walletAddress,
            walletCount = state.accountList.size,
            onNavigateReceive = { showMenu = false; onNavigateReceive() },
            onSwitchWallet = { showMenu = false; showSwitcher = true },
            onBindProGold = { showMenu = false; scope.launch(block = emitNavigateToBinding()) },
            onUnbindProGold = { showMenu = false; scope.launch(block = emitNavigateToUnbind()) },
            onNewWallet = { showMenu = false; viewModel.createWallet() },
            onImportWallet = { showMenu = false; showImport = true },
            onExportPrivateKey = { showMenu = false; onExportPrivateKey() },
            onExportMnemonic = { showMenu = false; onExportMnemonic() },
            onDeleteWallet = { showMenu = false; showDelete = true },
            onDismiss = { showMenu = false },
        )
    }
    // Each slot becomes an item marked active when its index equals the active index. The sheet
    // stays open after a pick and reflects isSwitching while the switch runs.
    if (showSwitcher) {
        WalletSwitcherBottomSheet(
            items = state.accountList.map {
                WalletSwitcherItem(it.index, it.label, it.address, it.index == state.activeAccountIndex, it.isAsset, it.isSol, it.isImported)
            },
            isSwitching = state.isSwitching,
            canAddMore = state.accountList.size < 10,
            onPick = { viewModel.switchAccount(it) },
            onNew = { showSwitcher = false; viewModel.createWallet() },
            onImport = { showSwitcher = false; showImport = true },
            onDismiss = { showSwitcher = false },
        )
    }
    // The view model's wallet_limit_reached code is shown as localized text with the number 10,
    // and any other error is shown as it came.
    if (showImport) {
        val limit = stringResource(R.string.account_wallet_limit_reached_format, 10)
        ImportWalletBottomSheet(
            isImporting = state.isImporting,
            errorMessage = state.error?.let { if (it == "wallet_limit_reached") limit else it },
            onImportMnemonic = { viewModel.importMnemonicAndSwitch(it) { showImport = false } },
            onImportPrivateKey = { hex -> scope.launch { viewModel.importPrivateKeyAndSwitch("ExchangeAccount", hex) { showImport = false } } },
            onClearError = { viewModel.clearError() },
            onDismiss = { showImport = false },
        )
    }
    // Deletion needs a resolved active wallet. The confirm dialog gets its label as the expected
    // value, and deleteWallet makes the first wallet left active when the deleted one was active.
    if (showDelete && active != null) {
        DeleteWalletConfirmDialog(
            expectedLabel = active.label,
            onConfirm = { showDelete = false; viewModel.deleteWallet(active.index) },
            onDismiss = { showDelete = false },
        )
    }
}

/** A section's title, with [trailing] at its end. */
@Composable
private fun SectionTitle(title: Int, trailing: @Composable () -> Unit = {}) {
    // The title takes the spare width through weight(1f), which pushes the trailing content to the
    // row's end.
    Row(
        Modifier.fillMaxWidth().padding(start = ExchangeStyle.Spacing.lg, top = ExchangeStyle.Spacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(title), Modifier.weight(1f), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.Bold)
        trailing()
    }
}

/** One row of a section: [title], [value] at its end, and [onClick] when the row is tapped. */
@Composable
private fun AccountRow(title: String, value: String = "", onClick: () -> Unit) {
    // Padding comes after clickable in the chain, so the tap target and its ripple cover the
    // padded area, not just the text.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = ExchangeStyle.Spacing.lg, vertical = ExchangeStyle.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body)
        Text(value, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
    }
}

/** One shortcut of the row under the header. */
@Composable
private fun RowScope.Shortcut(label: String, onClick: () -> Unit) {
    // weight(1f) splits the row evenly, so each of the five shortcuts on this tab gets a fifth of
    // its width.
    Text(
        label,
        Modifier.weight(1f).clickable(onClick = onClick).padding(vertical = ExchangeStyle.Spacing.md),
        color = CallaViaTheme.ex.textPrimary,
        fontSize = ExchangeStyle.Type.caption,
        textAlign = TextAlign.Center,
    )
}

/** A section row with a switch. */
@Composable
private fun AccountSwitch(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The row is the toggleable target and the Switch gets a null callback, so a tap anywhere on
    // the row, the switch included, calls onChange once with the flipped value.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange).padding(horizontal = ExchangeStyle.Spacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body)
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** The first fund password, typed twice; the rule is 8 to 16 characters with upper, lower case and a digit. */
@Composable
private fun FundPasswordSetDialog(submitting: Boolean, error: String?, onSubmit: (String) -> Unit, onDismiss: () -> Unit) {
    var pwd by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    // For example, "Abcdefg1" passes, with eight characters, an upper and a lower case letter and
    // a digit. "abcdefg1" fails for lack of an upper case letter, and a 17-character password
    // fails on length.
    val valid = pwd.length in 8..16 && pwd.any { it.isUpperCase() } && pwd.any { it.isLowerCase() } && pwd.any { it.isDigit() }
    ExchangeCustomDialog(
        onDismiss = onDismiss,
        title = stringResource(R.string.fund_pwd_set_title),
        subtitle = stringResource(R.string.fund_pwd_rule),
        content = {
            ExchangeTextField(pwd, { pwd = it }, stringResource(R.string.fund_pwd_new), keyboardType = KeyboardType.Password)
            ExchangeTextField(again, { again = it }, stringResource(R.string.fund_pwd_confirm), isError = again.isNotEmpty() && again != pwd, keyboardType = KeyboardType.Password)
            if (again.isNotEmpty() && again != pwd) Text(stringResource(R.string.fund_pwd_mismatch), color = CallaViaTheme.ex.red, fontSize = ExchangeStyle.Type.caption)
            error?.let { Text(it, color = CallaViaTheme.ex.red, fontSize = ExchangeStyle.Type.caption) }
        },
        buttons = {
            PillCtaButton(stringResource(R.string.action_confirm), { onSubmit(pwd) }, enabled = valid && pwd == again, loading = submitting, modifier = Modifier.fillMaxWidth())
            ExchangeSecondaryButton(stringResource(R.string.fund_pwd_cancel), onDismiss, modifier = Modifier.fillMaxWidth())
        },
    )
}
