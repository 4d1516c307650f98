/*
 * Covers its area with a full-size card until biometric verification succeeds on a cold start
 * where face unlock is on and a wallet exists. The gate's own state lives in remembered Compose
 * values. A file-level flag outlives recomposition and remounting, so gates created later in the
 * same process start inactive. launchAuth checks availability first. It lets the user through when
 * there is no lock screen or no biometric support; otherwise it starts one authentication, and the
 * callback updates the counters and the message. The card shows any message and a retry button,
 * and after three errors it offers a way out through onForgotPin.
 */
package org.callavia.phoneos.wallet.lock

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import org.callavia.phoneos.ui.screen.components.BiometricGate
import org.callavia.phoneos.ui.screen.components.FaceUnlockPreferences
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * 冷启动人脸解锁门（Compose）。
 *
 * 行为：
 * - 仅当 [FaceUnlockPreferences.enabled] 为 true 且 [hasWallet] 为 true 且本进程内
 *   尚未通过时激活；否则不渲染任何内容。
 * - 进入即发起验证；验证成功后标记本进程已通过，不再拦截。
 * - 验证失败达 3 次后给出忘记口令入口（调用 [onForgotPin]）。
 *
 * [activity] 由宿主传入，生物识别在其上进行。
 */
@Composable
public fun FaceUnlockGate(
    activity: FragmentActivity,
    hasWallet: Boolean,
    onForgotPin: () -> Unit = {},
) {
    // Read as delegated state, so a change recomposes this function, but coldGateActive below only
    // uses it for its first value.
    val enabled by FaceUnlockPreferences.enabled
    val context = LocalContext.current

    // 是否仍需显示生物识别锁屏：开了人脸 + 有钱包 + 本进程未过（冷启动）。
    var coldGateActive by remember {
        // remember has no keys, so this expression is evaluated once on first composition; later
        // changes to enabled, hasWallet or the process flag do not open or close the gate by
        // themselves.
        mutableStateOf(enabled && hasWallet && !faceUnlockPassedThisProcess)
    }
    var failCount by remember { mutableStateOf(0) }
    var authInFlight by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var noLockScreen by remember { mutableStateOf(false) }

    // Local function that captures the state above; both the launch effect and the retry button
    // call it.
    fun launchAuth() {
        // Prevents a second prompt while one is still showing, e.g. a retry tap made while the
        // dialog is open.
        if (authInFlight) return
        // Clears the previous text so a stale error is not shown during a new attempt.
        message = null
        when (BiometricGate.checkAvailability(context)) {
            BiometricGate.BiometricAvailability.NO_LOCK_SCREEN -> {
                // 锁屏不可用：自动关闭人脸并放行。
                FaceUnlockPreferences.forceDisable(context)
                noLockScreen = true
                message = "锁屏已删，人脸识别已自动关闭"
                // Setting the process flag along with coldGateActive false lets the user through
                // now and keeps gates created later in this process inactive.
                faceUnlockPassedThisProcess = true
                coldGateActive = false
                return
            }
            BiometricGate.BiometricAvailability.UNSUPPORTED -> {
                // 设备不支持生物识别：放行。
                faceUnlockPassedThisProcess = true
                coldGateActive = false
                return
            }
            BiometricGate.BiometricAvailability.AVAILABLE -> Unit
        }
        // Set before authenticate so the guard covers the whole time the prompt is up; the
        // callback clears it for every result type.
        authInFlight = true
        BiometricGate.authenticate(
            activity = activity,
            title = "解锁探针手机",
            subtitle = "需要验证身份以继续",
        ) { result ->
            authInFlight = false
            when (result) {
                is BiometricGate.Result.Success -> {
                    // Success resets the error count, so the forgot entry would need three fresh
                    // errors to reappear.
                    failCount = 0
                    faceUnlockPassedThisProcess = true
                    coldGateActive = false
                }
                is BiometricGate.Result.UserCanceled -> {
                    // A cancel only shows a message and leaves failCount unchanged, so only Error
                    // results count toward the three needed for the forgot entry.
                    message = "已取消，请重试"
                }
                is BiometricGate.Result.Error -> {
                    // Each error adds one; after the third (failCount 3) the forgot button appears
                    // below the retry button.
                    failCount += 1
                    message = result.message
                }
            }
        }
    }

    // Returning here also skips the LaunchedEffect below, so no prompt starts once the gate is
    // inactive.
    if (!coldGateActive) {
        // 冷启动门未激活（没开 / 没钱包 / 已过）→ 不渲染。
        return
    }

    // 进入即发起验证。
    LaunchedEffect(Unit) { launchAuth() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CallaViaTheme.ex.card),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(ExchangeStyle.Spacing.xl),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "🎭",
                color = CallaViaTheme.ex.orange,
                fontSize = ExchangeStyle.Type.displayLarge,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
            Text(
                text = "探针手机",
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            Text(
                text = "需要验证身份才能进入",
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.body,
                textAlign = TextAlign.Center,
            )
            // Copied into a local val so the null check smart-casts; a delegated property like
            // message cannot be smart-cast directly.
            val faceMsg = message
            if (faceMsg != null) {
                Spacer(Modifier.height(ExchangeStyle.Spacing.md))
                Text(
                    text = faceMsg,
                    color = CallaViaTheme.ex.red,
                    fontSize = ExchangeStyle.Type.bodySmall,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.xl))

            val primaryLabel = if (noLockScreen) "去系统设置开启锁屏" else "重试验证"
            val onPrimaryClick: () -> Unit = {
                if (noLockScreen) {
                    // 跳系统安全设置让用户开锁屏。用户回来后点重试即可。
                    BiometricGate.openSecuritySettings(activity)
                    // Clearing noLockScreen switches the button back to retry, so the next tap
                    // calls launchAuth, which checks availability again.
                    noLockScreen = false
                    message = "开启锁屏后返回，点重试"
                } else {
                    launchAuth()
                }
            }

            PillCtaButton(
                text = primaryLabel,
                onClick = onPrimaryClick,
            )

            // 忘记口令入口：验证失败达 3 次后出现。手机没锁屏时不出。
            if (failCount >= 3 && !noLockScreen) {
                Spacer(Modifier.height(ExchangeStyle.Spacing.md))
                // Closes this gate before handing off, but does not set the process flag, so a
                // gate remounted later in this process can start active again.
                val onForgotClick: () -> Unit = {
                    coldGateActive = false
                    onForgotPin()
                }
                // Fixed 220 dp width with the pill height from ExchangeStyle.
                OutlinedButton(
                    onClick = onForgotClick,
                    modifier = Modifier.width(220.dp).height(ExchangeStyle.pillHeight),
                ) {
                    Text(
                        text = "忘记口令？去钱包清并重新设置",
                        color = CallaViaTheme.ex.cyan,
                        fontSize = ExchangeStyle.Type.bodySmall,
                    )
                }
            }
        }
    }
}

/** 进程内一次性标记：本进程一旦通过（或放行）人脸门，不再冷启动拦截。 */
private var faceUnlockPassedThisProcess: Boolean = false
