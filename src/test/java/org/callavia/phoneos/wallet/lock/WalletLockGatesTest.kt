/*
 * Drives the wallet lock screens under Robolectric Compose: WalletLockState's background timeout,
 * the WalletLockGate cover, the cold-start FaceUnlockGate, and the gate from
 * rememberWalletSignGate. Each test switches ShadowBiometricManager between a device that can
 * authenticate and one with no enrolled lock. It then checks the rendered text, or whether the
 * biometric prompt fragment was added to the host activity. A gate is removed and shown again
 * through a showGate state, so it checks biometric availability afresh after the shadow changes.
 */
package org.callavia.phoneos.wallet.lock

import android.content.ComponentName
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.callavia.phoneos.testing.SoftwareAndroidKeyStore
import org.callavia.phoneos.ui.screen.components.FaceUnlockPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowSystemClock

// Instrumented so that WalletLockState's System.currentTimeMillis follows Robolectric's clock.
@Config(instrumentedPackages = ["org.callavia.phoneos.wallet.lock"])
@RunWith(RobolectricTestRunner::class)
class WalletLockGatesTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Not a rule on its own. It runs inside the RuleChain below, so the activity is registered
     * before this rule launches it.
     */
    val compose = createAndroidComposeRule<FragmentActivity>()

    // The gates need a FragmentActivity host; the test manifest declares none, so register one first.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, FragmentActivity::class.java))
        base
    }.around(compose)
    /**
     * Read again from the current system service on each access.
     */
    private val biometrics: ShadowBiometricManager
        get() = Shadow.extract(context.getSystemService(BiometricManager::class.java))

    @Before
    fun faceUnlockOn() {
        SoftwareAndroidKeyStore.install()
        // Face unlock is turned on before each test, because FaceUnlockGate turns it off when no
        // lock screen is set.
        FaceUnlockPreferences.setEnabled(context, true)
    }

    // FaceUnlockPreferences keeps its state in Compose state held in a static object.
    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * androidx.biometric adds its prompt as a fragment with this tag to the host, so the
     * fragment's presence means a prompt was opened.
     */
    private fun biometricPromptShown() =
        compose.activity.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment") != null

    @Test
    fun walletLocksAfterFiveMinutesInTheBackgroundAndUnsupportedDevicesPass() {
        val lock = WalletLockState()
        lock.onEnterBackground()
        // Coming back one millisecond short of LOCK_TIMEOUT_MS keeps the wallet unlocked.
        ShadowSystemClock.advanceBy(Duration.ofMillis(WalletLockState.LOCK_TIMEOUT_MS - 1))
        lock.onEnterForeground(hasWallet = true)
        assertFalse(lock.isLocked.value)

        lock.onEnterBackground()
        ShadowSystemClock.advanceBy(Duration.ofMillis(WalletLockState.LOCK_TIMEOUT_MS))
        // A full timeout locks only when a wallet exists.
        lock.onEnterForeground(hasWallet = false)
        assertFalse(lock.isLocked.value)
        // The foreground call without a wallet did not reset the background time, so this call
        // still sees the full timeout and locks.
        lock.onEnterForeground(hasWallet = true)
        assertTrue(lock.isLocked.value)

        // Locked with biometrics available: the cover shows and the prompt is up.
        var showGate by mutableStateOf(true)
        compose.setContent { if (showGate) WalletLockGate(compose.activity, lock) }
        compose.onNodeWithText("钱包已锁定").assertIsDisplayed()
        assertTrue(biometricPromptShown())

        // No lock screen: the retry offers the system settings instead.
        showGate = false
        compose.waitForIdle()
        // The shadow now reports no enrolled lock. The gate was removed first, so showing it again
        // makes it read the new state.
        biometrics.setCanAuthenticate(false)
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        showGate = true
        compose.onNodeWithText("去系统设置开启锁屏").assertIsDisplayed()
        assertTrue(lock.isLocked.value)

        // A device without biometric hardware is let through.
        biometrics.setAuthenticatorType(0)
        // Settings is clicked first, then unlock. With no authenticator the unlock passes at once
        // and the cover leaves the composition.
        compose.onNodeWithText("去系统设置开启锁屏").performClick()
        compose.onNodeWithText("解锁").performClick()
        compose.waitForIdle()
        assertFalse(lock.isLocked.value)
        compose.onNodeWithText("钱包已锁定").assertDoesNotExist()
    }

    @Test
    fun coldStartGatePromptsWithAWalletAndTurnsFaceUnlockOffWithoutALockScreen() {
        var hasWallet by mutableStateOf(false)
        var showGate by mutableStateOf(true)
        // Without a wallet the cold-start gate shows nothing.
        compose.setContent { if (showGate) FaceUnlockGate(compose.activity, hasWallet) }
        compose.onNodeWithText("需要验证身份才能进入").assertDoesNotExist()

        showGate = false
        compose.waitForIdle()
        hasWallet = true
        showGate = true
        compose.onNodeWithText("需要验证身份才能进入").assertIsDisplayed()
        assertTrue(biometricPromptShown())

        showGate = false
        compose.waitForIdle()
        // With no lock screen, the cold-start gate stays hidden and turns face unlock off in
        // FaceUnlockPreferences.
        biometrics.setCanAuthenticate(false)
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        showGate = true
        compose.waitForIdle()
        compose.onNodeWithText("需要验证身份才能进入").assertDoesNotExist()
        assertFalse(FaceUnlockPreferences.enabled.value)
    }

    @Test
    fun signGateAsksForBiometricsAndRunsDirectlyWithoutThem() {
        var gate: ((String, () -> Unit) -> Unit)? = null
        // Captures the gate function, which takes a description and the action to run once
        // approved.
        compose.setContent { gate = rememberWalletSignGate() }
        compose.waitForIdle()
        var signed = 0

        // With biometrics available, the call only opens the prompt, and the action waits for
        // authentication.
        compose.runOnIdle { gate!!("转账 1 ETH") { signed++ } }
        compose.waitForIdle()
        assertTrue(biometricPromptShown())
        assertEquals(0, signed)

        biometrics.setCanAuthenticate(false)
        // Without biometric support, the action runs at once.
        compose.runOnIdle { gate!!("转账 1 ETH") { signed++ } }
        assertEquals(1, signed)
    }
}
