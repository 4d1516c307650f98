/*
 * Robolectric tests for the security helpers. They cover biometric-gate availability from shadowed
 * biometric and keyguard state, and face-unlock preferences stored encrypted through a software
 * keystore. They also cover sensitive clipboard copies cleared on a main-looper timer, and
 * FLAG_SECURE tied to a composable's lifetime. Timers and Compose state writes run only when the
 * main looper is idled, so each test advances it explicitly.
 */
package org.callavia.phoneos.ui.screen.components

import android.app.KeyguardManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import org.callavia.phoneos.testing.SoftwareAndroidKeyStore
import org.callavia.phoneos.ui.screen.components.BiometricGate.BiometricAvailability
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SecurityComponentsTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val context: Context = ApplicationProvider.getApplicationContext()

    // The tested objects keep their state in Compose state, written here outside any composition.
    // Compose applies such writes from a task on the main looper; run it before Robolectric drops
    // the queue, or the next Compose test in this JVM never gets idle.
    @After
    fun runComposeSnapshotApply() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun gateIsAvailableWithStrongBiometricsOrALockScreen() {
        // The shadows change what the real system services answer, so checkAvailability sees each
        // state the test sets.
        val keyguard = shadowOf(context.getSystemService(KeyguardManager::class.java))
        val biometrics: ShadowBiometricManager = Shadow.extract(context.getSystemService(BiometricManager::class.java))

        // Robolectric's default: strong biometrics usable, no lock screen.
        assertEquals(BiometricAvailability.AVAILABLE, BiometricGate.checkAvailability(context))
        // With no secure lock screen there is no device credential to fall back on.
        assertFalse(BiometricGate.hasDeviceCredential(context))

        biometrics.setCanAuthenticate(false) // no biometric hardware
        // Without biometric hardware the gate reports UNSUPPORTED, whatever the lock screen does.
        assertEquals(BiometricAvailability.UNSUPPORTED, BiometricGate.checkAvailability(context))

        // The shadow answers canAuthenticate with a non-zero authenticator type as the result code.
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        // No enrolled biometrics and no lock screen leave nothing to authenticate with.
        assertEquals(BiometricAvailability.NO_LOCK_SCREEN, BiometricGate.checkAvailability(context))

        keyguard.setIsDeviceSecure(true)
        // A secure lock screen makes the gate usable again through the device credential, even
        // with no biometrics enrolled.
        assertEquals(BiometricAvailability.AVAILABLE, BiometricGate.checkAvailability(context))
        assertTrue(BiometricGate.hasDeviceCredential(context))
    }

    @Test
    fun faceUnlockChoiceIsStoredEncryptedAndReadBackByInit() {
        // The software keystore is needed because the preferences are encrypted with a keystore
        // key that Robolectric lacks.
        SoftwareAndroidKeyStore.install()
        FaceUnlockPreferences.setEnabled(context, true)
        val raw = context.getSharedPreferences("callavia_security_enc", Context.MODE_PRIVATE)
        val storedOn = raw.all.toMap()
        // No entry is stored under the plain key name, so the names as well as the values are
        // stored encrypted.
        assertFalse("face_unlock_enabled" in storedOn)

        FaceUnlockPreferences.forceDisable(context)
        assertFalse(FaceUnlockPreferences.enabled.value)
        FaceUnlockPreferences.init(context)
        // init after forceDisable still reads off, so forceDisable also removed the stored "on"
        // entries and did not only reset memory.
        assertFalse(FaceUnlockPreferences.enabled.value)

        // Put the encrypted "on" entries back: init must read them from disk.
        raw.edit().apply { storedOn.forEach { (k, v) -> putString(k, v as String) } }.commit()
        FaceUnlockPreferences.init(context)
        assertTrue(FaceUnlockPreferences.enabled.value)
    }

    @Test
    fun unreadableFaceUnlockFileReadsOffAndIsDeleted() {
        SoftwareAndroidKeyStore.install()
        FaceUnlockPreferences.setEnabled(context, true)
        val raw = context.getSharedPreferences("callavia_security_enc", Context.MODE_PRIVATE)
        // Every stored value is overwritten with text that cannot decrypt.
        raw.edit().apply { raw.all.keys.forEach { putString(it, "garbage") } }.commit()

        FaceUnlockPreferences.init(context)

        assertFalse(FaceUnlockPreferences.enabled.value)
        // An unreadable file is treated as off and wiped, not left behind.
        assertTrue(context.getSharedPreferences("callavia_security_enc", Context.MODE_PRIVATE).all.isEmpty())
    }

    @Test
    fun sensitiveCopyIsMarkedAndClearedOnlyIfStillOnTheClipboard() {
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        val mainLooper = shadowOf(Looper.getMainLooper())
        // The text is copied with a 1 000 ms auto-clear timer posted on the main looper.
        context.copySensitive("seed", "alpha beta", autoClearMs = 1_000)
        val clip = clipboard.primaryClip!!
        assertEquals("alpha beta", clip.getItemAt(0).text)
        assertTrue(clip.description.extras.getBoolean("android.content.extra.IS_SENSITIVE"))

        // At 999 ms the timer has not fired. One more millisecond reaches exactly 1 000 and the
        // clip is replaced with empty text.
        mainLooper.idleFor(Duration.ofMillis(999))
        assertEquals("alpha beta", clipboard.primaryClip!!.getItemAt(0).text)
        mainLooper.idleFor(Duration.ofMillis(1))
        assertEquals("", clipboard.primaryClip!!.getItemAt(0).text)

        // Something copied in the meantime is left alone.
        context.copySensitive("key", "secret", autoClearMs = 1_000)
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "hello"))
        // Two seconds pass the timer, but the clip now on the board is not the one copied, so it
        // is kept.
        mainLooper.idleFor(Duration.ofSeconds(2))
        assertEquals("hello", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun secureFlagIsSetWhileComposedAndClearedAfter() {
        var shown by mutableStateOf(true)
        compose.setContent { if (shown) SecureFlagEffect() }
        // Masks the window flags down to FLAG_SECURE, so the result is either that flag or 0.
        val flags = { compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE }

        compose.runOnIdle { assertEquals(WindowManager.LayoutParams.FLAG_SECURE, flags()) }
        shown = false
        // Leaving composition clears the flag again.
        compose.runOnIdle { assertEquals(0, flags()) }
    }
}
