/*
 * Shows a full-screen lock cover whenever the wallet lock state reports locked, and removes it
 * entirely when unlocked. While shown, it starts an identity check once on entry and again on each
 * button tap. The check branches on device capability: it prompts biometrics when available,
 * unlocks at once when unsupported, and switches the button to opening security settings when no
 * lock screen is set. The in-flight flag, the error message and the settings mode live in
 * remembered state scoped to one locked period.
 */
package org.callavia.phoneos.wallet.lock

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.callavia.phoneos.ui.screen.components.BiometricGate
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * The wallet lock gate. **Renders nothing while unlocked**, and covers the
 * whole window with a lock screen + biometric prompt while locked.
 *
 * Observes [WalletLockState.isLocked]; once the gate shows as locked, it
 * launches the system biometric prompt. Success → [WalletLockState.unlock]
 * → the cover disappears. Cancel/fail → stays locked with a tappable "解锁" retry.
 */
@Composable
fun WalletLockGate(activity: FragmentActivity, lockState: WalletLockState) {
    // Recomposes whenever isLocked changes. The early return below drops every remembered value
    // and the launch effect once unlocked, so each new lock starts with no message, no in-flight
    // flag and a fresh automatic prompt.
    val locked by lockState.isLocked.collectAsStateWithLifecycle()
    if (!locked) return

    // Guards launchAuth against re-entry, so taps while the system prompt is open do not stack a
    // second prompt.
    var authInFlight by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // When true, the single button opens system settings instead of retrying authentication.
    var noLockScreen by remember { mutableStateOf(false) }

    fun launchAuth() {
        // A call while a prompt is pending is ignored, and the current message is kept.
        if (authInFlight) return
        // Clears any earlier cancel or error text so that only the outcome of this attempt is
        // shown.
        message = null
        when (BiometricGate.checkAvailability(activity)) {
            BiometricGate.BiometricAvailability.NO_LOCK_SCREEN -> {
                noLockScreen = true
                message = "未设置锁屏 / 指纹，无法验证身份。请先到系统设置开启锁屏后再解锁。"
            }
            BiometricGate.BiometricAvailability.UNSUPPORTED -> {
                // No biometric support: unlock without a prompt.
                lockState.unlock()
            }
            BiometricGate.BiometricAvailability.AVAILABLE -> {
                // Set before authenticate is called and cleared in the callback for every result,
                // so the guard releases whether the attempt succeeds, is cancelled or fails.
                authInFlight = true
                BiometricGate.authenticate(
                    activity = activity,
                    title = "解锁钱包",
                    subtitle = "退到后台超时，请验证身份以继续",
                ) { result ->
                    authInFlight = false
                    // Only Success unlocks. A cancel or an error only sets the message, so the
                    // cover stays up and the button stays in retry mode.
                    when (result) {
                        is BiometricGate.Result.Success -> lockState.unlock()
                        is BiometricGate.Result.UserCanceled -> message = "已取消，钱包保持锁定"
                        is BiometricGate.Result.Error -> message = result.message
                    }
                }
            }
        }
    }

    // Keyed on Unit, so it runs once each time the cover enters composition, which means once per
    // lock event and not on every recomposition.
    LaunchedEffect(Unit) { launchAuth() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CallaViaTheme.ex.bg),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(ExchangeStyle.Spacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = "🔒",
                fontSize = ExchangeStyle.Type.displayLarge,
                color = CallaViaTheme.ex.orange,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
            Text(
                text = "钱包已锁定",
                fontSize = ExchangeStyle.Type.titleLarge,
                fontWeight = FontWeight.Bold,
                color = CallaViaTheme.ex.textPrimary,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            Text(
                text = "退到后台超过 5 分钟，需重新验证身份",
                fontSize = ExchangeStyle.Type.body,
                color = CallaViaTheme.ex.textSecondary,
                textAlign = TextAlign.Center,
            )
            // The extra spacer and red text appear only while a message is set, so the layout is
            // shorter when there is nothing to report.
            message?.let {
                Spacer(Modifier.height(ExchangeStyle.Spacing.md))
                Text(
                    text = it,
                    fontSize = ExchangeStyle.Type.bodySmall,
                    color = CallaViaTheme.ex.red,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.xl))
            // Without a lock screen, the button opens system security settings instead.
            PillCtaButton(
                text = if (noLockScreen) "去系统设置开启锁屏" else "解锁",
                onClick = {
                    if (noLockScreen) {
                        // The app stays locked here. Nothing unlocks until authentication later
                        // succeeds.
                        BiometricGate.openSecuritySettings(activity)
                        // Stay locked; the user sets a lock screen, returns and retries.
                        noLockScreen = false
                        message = "开启锁屏后返回，点「解锁」重试"
                    } else {
                        // A manual retry goes through the same guard and availability check as the
                        // automatic launch.
                        launchAuth()
                    }
                },
            )
        }
    }
}
