package org.callavia.phoneos.exchange.security

import android.content.ComponentName
import android.content.Context
import android.hardware.biometrics.BiometricManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import dagger.hilt.android.EntryPointAccessors
import org.callavia.phoneos.testing.EntryPointTestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

// The gate finds the vault through the application's Hilt entry point.
@Config(application = EntryPointTestApp::class)
@RunWith(RobolectricTestRunner::class)
class FundPasswordGateTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    val compose = createAndroidComposeRule<FragmentActivity>()

    // The biometric prompt needs a FragmentActivity host; the test manifest declares none, so register one first.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, FragmentActivity::class.java))
        base
    }.around(compose)

    private val vault: FundPasswordVault
        get() = EntryPointAccessors.fromApplication(context, FundPasswordVaultEntryPoint::class.java).fundPasswordVault()

    /**
     * The typed password is handed on and, once biometrics confirm, remembered in the vault;
     * the next time biometrics alone hand it on. Without biometrics the dialog is a plain entry
     * whose cancel cancels the action.
     */
    @Test
    fun typedPasswordIsRememberedBehindBiometricsAndCancelCancels() {
        var active by mutableStateOf(true)
        val passwords = mutableListOf<String>()
        var cancels = 0
        compose.setContent {
            FundPasswordGate(active, onPassword = { passwords += it; active = false }, onCancel = { cancels++; active = false })
        }

        // Nothing stored: the manual dialog, offering to remember the password.
        compose.onNode(isToggleable()).assertIsOn()
        compose.onNode(hasSetTextAction()).performTextInput("Fund2468x")
        compose.onNodeWithText("确认").performClick()
        compose.waitForIdle()
        assertEquals(emptyList<String>(), passwords)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForIdle()
        assertEquals(listOf("Fund2468x"), passwords)
        assertEquals("Fund2468x", vault.retrieve())

        // Stored: the biometric prompt alone, no dialog.
        active = true
        compose.waitForIdle()
        compose.onNodeWithText("资金密码").assertDoesNotExist()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForIdle()
        assertEquals(listOf("Fund2468x", "Fund2468x"), passwords)

        // No biometrics and no lock screen: typing only, and cancel reaches onCancel.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        active = true
        compose.onNodeWithText("资金密码").assertExists()
        compose.onNode(isToggleable()).assertDoesNotExist()
        compose.onNodeWithText("取消").performClick()
        compose.waitForIdle()
        assertEquals(1, cancels)
        assertEquals(2, passwords.size)
        compose.onNodeWithText("资金密码").assertDoesNotExist()
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }
}
