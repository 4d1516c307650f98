/*
 * Composables run at app start to steer wallet creation, exchange binding and sign-in, plus two
 * one-time prompts. FirstLaunchWalletGate decides a GateStep once inside a LaunchedEffect, and its
 * when block renders the matching dialog. The dialog callbacks either move the step to
 * ChoosingBind or clear it to NotShown, and binding or import is handed off through
 * BindingFlowSignal events. Session repair in the logged-in branch never shows a dialog: it clears
 * or re-logs the session and recreates the hosting FragmentActivity. FirstRunOnboardLauncher and
 * WalletCorruptionRecoveryDialog each hang on a stored flag, so they act at most once.
 */
package org.callavia.phoneos

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.DialogProperties
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.callavia.phoneos.dex.OnboardGuideActivity
import org.callavia.phoneos.exchange.network.AccountUnbindFlags
import org.callavia.phoneos.exchange.repository.ExchangeRepository
import org.callavia.phoneos.exchange.ui.binding.BindingFlowSignal
import org.callavia.phoneos.exchange.ui.binding.ChooseBindDialog
import org.callavia.phoneos.exchange.ui.binding.WalletImportEntry
import org.callavia.phoneos.ui.screen.components.ExchangeAlertDialog
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.wallet.WalletManager

@Composable
fun FirstLaunchWalletGate(
    walletManager: WalletManager,
    exchangeRepo: ExchangeRepository
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as NotShown, so nothing is drawn until the effect below has picked a step.
    var step by remember { mutableStateOf<GateStep>(GateStep.NotShown) }
    // Bumped after a failed wallet creation so the create dialog is composed afresh.
    var createAttempt by remember { mutableStateOf(0) }

    /*
     * 决定是否显示弹窗以及显示到哪一步：
     * - 无钱包 → 显示"创建钱包"弹窗
     * - 资产钱包 → 不显示
     * - 已登录 → 核对会话与当前钱包的绑定是否一致，不显示弹窗
     * - 未登录 → 钱包未绑定则显示"绑定钱包"弹窗；已绑定则静默认证
     */
    LaunchedEffect(Unit) {
        // The labelled run block yields the step, so every return@gate is a final decision; keyed
        // on Unit, the effect runs once while the gate stays in composition.
        step = run gate@{
            // 自愈成功后一次性提示用户
            if (SelfHealPrefs.consumeMigrationHint(context)) {
                Toast.makeText(
                    context,
                    context.getString(R.string.migration_hint_after_selfheal),
                    Toast.LENGTH_LONG
                ).show()
            }

            // 无钱包 → 创建
            if (!walletManager.hasWallet()) return@gate GateStep.Creating

            // 资产钱包不参与
            if (walletManager.isAssetWallet(walletManager.getActiveAccountIndex())) return@gate GateStep.NotShown

            // 已登录 Exchange
            if (exchangeRepo.isLoggedIn()) {
                // 查询当前钱包绑定状态
                val snapshot = runCatching { exchangeRepo.checkWalletBinding().getOrNull() }.getOrNull()
                // Null both when the wallet is unbound and when the binding check failed or threw,
                // so the mismatch branch below needs a successful bound answer.
                val currentWalletUid = if (snapshot?.bound == true) snapshot.userId else null
                // Branch order matters: the broken-link case is tested first. Example: snapshot
                // bound=true with userId 42 and session id 7 skips this branch and takes the
                // relogin branch. A failed check (snapshot null) and a zero session id both skip
                // this branch.
                if (snapshot != null && !snapshot.bound && exchangeRepo.getCurrentUserId() != 0L) {
                    // 钱包未绑但会话还在 → 断链：标记解绑、清会话并重建 Activity
                    val walletAddr = walletManager.getWalletAddress(walletManager.getActiveAccountIndex())
                    Log.i("L2SSO",
                        "钱包 $walletAddr 已解绑但会话挂 ${exchangeRepo.getCurrentUserId()} → 断链: 清会话 + 标记未登录")
                    // Marking the address makes the logged-out path below return NotShown, so the
                    // bind dialog is not offered after the recreate.
                    if (walletAddr != null) AccountUnbindFlags.mark(context, walletAddr)
                    exchangeRepo.clearSessionForUnbind()
                    (context as? FragmentActivity)?.recreate()
                } else if (currentWalletUid != null && currentWalletUid != exchangeRepo.getCurrentUserId()) {
                    // 钱包已绑，但会话号与钱包解析号不同 → 强制重登录切到主号
                    Log.i("L2SSO", "会话号=${exchangeRepo.getCurrentUserId()} ≠ 钱包解析号=$currentWalletUid → 自动重登同步到主号")
                    // An exception or a failed login both yield false, and the session is then
                    // left as it is, with no hint and no recreate.
                    val ok = runCatching { exchangeRepo.login(allowBoundAccount = true).isSuccess }.getOrDefault(false)
                    // Recreate only if the new session really landed on the wallet's user id; a
                    // login onto another account is left alone.
                    if (ok && exchangeRepo.getCurrentUserId() == currentWalletUid) {
                        SelfHealPrefs.markMigrationHint(context)
                        (context as? FragmentActivity)?.recreate()
                    }
                } else if (!exchangeRepo.isBoundSession && !SelfHealPrefs.done(context)) {
                    // 会话不是绑定身份 → 一次性自愈：钱包已绑定则重登录
                    SelfHealPrefs.markDone(context)
                    // markDone runs before this check, so the self-heal is tried at most once,
                    // even when the check or the login fails.
                    val bound = runCatching { exchangeRepo.checkWalletBinding().getOrNull()?.bound == true }
                        .getOrDefault(false)
                    if (bound) {
                        val ok = runCatching { exchangeRepo.login(allowBoundAccount = true).isSuccess }.getOrDefault(false)
                        if (ok && exchangeRepo.isBoundSession) {
                            SelfHealPrefs.markMigrationHint(context)
                            (context as? FragmentActivity)?.recreate()
                        }
                    }
                }
                // Every logged-in path ends here with no dialog; any repair shows through the
                // recreate and the migration Toast on the next start.
                return@gate GateStep.NotShown
            }

            // 未登录 Exchange — 先查当前钱包 × 当前账户
            val currentAddress = walletManager.getWalletAddress(walletManager.getActiveAccountIndex())
            // 用户主动解绑（断链）→ 不弹绑定弹窗
            if (currentAddress != null && AccountUnbindFlags.isSet(context, currentAddress)) return@gate GateStep.NotShown
            // 本地 setup 标识优先；没有时再查询云端绑定状态
            val isSetup = currentAddress != null && AccountUnbindFlags.isSetup(context, currentAddress)
            // The local setup flag skips the network call; a failed or throwing check counts as
            // unbound and leads to ChoosingBind.
            val perAccountBound = isSetup ||
                runCatching { exchangeRepo.checkWalletBinding().getOrNull()?.bound == true }.getOrDefault(false)
            if (!perAccountBound) return@gate GateStep.ChoosingBind

            // 已绑定 → 静默认证
            val authOk = runCatching { exchangeRepo.ensureAuthenticated() }.getOrDefault(false)
            // False or an exception from ensureAuthenticated falls back to the bind choice, so the
            // user still gets a way in.
            if (authOk) GateStep.NotShown else GateStep.ChoosingBind
        }
    }

    when (step) {
        GateStep.NotShown -> {}
        // A new createAttempt value drops CreateWalletDialog's remembered state, which resets its
        // creating flag and shows the button again.
        GateStep.Creating -> key(createAttempt) {
            CreateWalletDialog(
                onConfirm = {
                    scope.launch {
                        // 确认创建 → 后台创建钱包 + 认证，随后进入绑定选择
                        try {
                            withContext(Dispatchers.IO) {
                                walletManager.generateWallet()
                                // Auth errors are caught here, so only a generateWallet failure
                                // reaches the catch and triggers a retry.
                                runCatching { exchangeRepo.ensureAuthenticated() }
                            }
                        } catch (e: Exception) {
                            Log.e("FirstLaunchGate", "generateWallet/login 失败", e)
                            // The dialog is composed afresh so its button can be tapped again.
                            createAttempt++
                            return@launch
                        }
                        // The step moves on only after generateWallet has succeeded.
                        step = GateStep.ChoosingBind
                    }
                }
            )
        }
        GateStep.ChoosingBind -> {
            ChooseBindDialog(
                onDismiss = { step = GateStep.NotShown },
                onChooseLater = { step = GateStep.NotShown },
                onChooseYes = {
                    scope.launch {
                        // The gate is hidden before the event is emitted, so the dialog does not
                        // stay over the binding screen.
                        step = GateStep.NotShown
                        BindingFlowSignal.emit("navigate_to_binding")
                    }
                },
                onChooseImport = {
                    scope.launch {
                        // request is called before the step changes and the import event is sent.
                        WalletImportEntry.request()
                        step = GateStep.NotShown
                        BindingFlowSignal.emit("navigate_to_import")
                    }
                },
                onChooseNo = {
                    scope.launch {
                        // 跳过绑定，直接建立会话
                        runCatching {
                            withContext(Dispatchers.IO) {
                                exchangeRepo.ensureAuthenticated()
                            }
                        }
                        // The step is cleared whether or not authentication succeeded; a failure
                        // is swallowed by runCatching.
                        step = GateStep.NotShown
                    }
                }
            )
        }
    }
}

@Composable
private fun CreateWalletDialog(onConfirm: () -> Unit) {
    // Once confirmed, the button is hidden, so a second tap cannot start another generateWallet;
    // the flag is reset only when the dialog is composed afresh, on a step change or a failed attempt.
    var creating by remember { mutableStateOf(false) }
    // A no-op onDismiss plus these DialogProperties leave confirm as the only way out of the
    // dialog.
    ExchangeAlertDialog(
        onDismiss = { /* 强制不可关闭 */ },
        title = stringResource(R.string.first_launch_dialog_title),
        text = stringResource(R.string.first_launch_dialog_body),
        confirmText = stringResource(R.string.first_launch_dialog_confirm),
        onConfirm = { creating = true; onConfirm() },
        confirmEnabled = !creating,
        confirmLoading = creating,
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    )
}

/**
 * 首次启动引导 — 钱包已就绪且从未弹过 → 一次性跳入 OnboardGuideActivity。
 */
@Composable
fun FirstRunOnboardLauncher(walletManager: WalletManager) {
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        // A private preferences file holds the seen flag, so the guide opens at most once per
        // install data.
        val sp = context.getSharedPreferences("probe_onboard", Context.MODE_PRIVATE)
        val seenKey = "digital_human_onboard_seen_v1"
        if (sp.getBoolean(seenKey, false)) return@LaunchedEffect
        // Returns without marking, so the guide is still offered on a later composition once a
        // wallet exists.
        if (!walletManager.hasWallet()) return@LaunchedEffect
        // 标记先于跳转：即使用户回退或进程被杀，也不会反复弹。
        sp.edit().putBoolean(seenKey, true).apply()
        context.startActivity(Intent(context, OnboardGuideActivity::class.java))
    }
}

/**
 * 钱包损坏回退的「已恢复」提示（一次性）。
 * 让用户知道旧钱包不可恢复，已生成新的钱包。
 */
@Composable
fun WalletCorruptionRecoveryDialog(walletManager: WalletManager) {
    // consumeCorruptionRecoveredFlag is called only when this state is first created;
    // recompositions reuse the stored value, and dismissing only hides the dialog.
    var show by remember { mutableStateOf(walletManager.consumeCorruptionRecoveredFlag()) }
    if (!show) return
    AlertDialog(
        onDismissRequest = { show = false },
        confirmButton = {
            TextButton(onClick = { show = false }) {
                Text(stringResource(R.string.common_confirm))
            }
        },
        title = { Text("钱包已重置") },
        text = { Text("原钱包数据损坏无法恢复，已为你生成新钱包。") },
        containerColor = CallaViaTheme.ex.card,
    )
}
