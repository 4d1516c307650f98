package org.callavia.phoneos.ui.screen.components

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import org.callavia.phoneos.R

/**
 * One-stop helper around [BiometricPrompt] for gating an action behind
 * biometrics or the device credential.
 *
 * Public API is a suspending-free callback style so call sites can pop up
 * the prompt from a regular click handler without managing coroutines.
 *
 * ## Caller contract
 *
 * - Pass a [FragmentActivity] context. Compose's `LocalContext.current as?
 *   FragmentActivity` cast is the canonical way; if the cast returns null
 *   the caller should bail before invoking.
 * - The result is one of three shapes so the caller can decide how to
 *   degrade.
 */
object BiometricGate {

    /**
     * Result of the prompt.
     */
    sealed class Result {
        /** The user authenticated successfully. */
        data object Success : Result()
        /** User pressed the negative button / cancelled / dismissed. */
        data object UserCanceled : Result()
        /** Hardware unavailable, no enrolled biometrics, or lock-out. */
        data class Error(val errorCode: Int, val message: String) : Result()
    }

    /**
     * Quick capability probe — call once before showing the prompt to infer
     * which UI shape to render. [BiometricAvailability.AVAILABLE] means we
     * can actually *use* the gate: either strong biometrics can authenticate
     * or the device has a lock screen configured (PIN / pattern / password).
     */
    fun checkAvailability(context: Context): BiometricAvailability {
        val mgr = BiometricManager.from(context)
        val bio = mgr.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG,
        )
        // Only strong biometrics count here, matching the authenticator the prompt asks for.
        // Weak-only devices fall through to the lock-screen check.
        if (bio == BiometricManager.BIOMETRIC_SUCCESS) return BiometricAvailability.AVAILABLE

        // Biometrics not usable — check whether a primary lock screen
        // exists, since that's what the prompt will fall back to.
        val km = context.getSystemService(KeyguardManager::class.java)
        // A missing KeyguardManager counts as no lock screen.
        val lockScreenOk = km?.isDeviceSecure == true
        if (lockScreenOk) return BiometricAvailability.AVAILABLE

        // Reached only when neither biometrics nor a lock screen can pass the gate. Codes other
        // than missing or unavailable hardware (for example no enrolled biometrics) map to
        // NO_LOCK_SCREEN, since setting up a PIN would unblock the gate.
        return when (bio) {
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
            -> BiometricAvailability.UNSUPPORTED
            else -> BiometricAvailability.NO_LOCK_SCREEN
        }
    }

    /**
     * Whether the device can pass the gate.
     */
    enum class BiometricAvailability {
        AVAILABLE,
        /** Biometrics not usable and no PIN/pattern/password on the device. */
        NO_LOCK_SCREEN,
        /** Biometric hardware missing or unavailable, and no lock screen. */
        UNSUPPORTED,
    }

    /**
     * Pop the OS biometric prompt. [onResult] runs on the main thread.
     *
     * @param activity   FragmentActivity host — JetPack `BiometricPrompt`
     *                   needs a FragmentManager + LifecycleOwner.
     * @param title      Prompt title.
     * @param subtitle   One-liner explaining what's being unlocked.
     * @param onResult   One of [Result].
     */
    fun authenticate(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        onResult: (Result) -> Unit,
    ) {
        // Every call starts on the biometric path; the credential-only path is reached only
        // through the fallback in onAuthenticationError.
        promptWithFallback(activity, title, subtitle, credentialOnly = false, onResult)
    }

    /**
     * The biometric path and the credential-only (PIN/pattern) path. On a
     * fixed set of biometric error codes — where biometrics can't be used
     * right now — or when the user picks the password button, we retry with
     * device PIN/password as a fallback, provided a device credential is set.
     * The decision is made inside [onAuthenticationError] so successful
     * biometric tries and explicit user cancels never trigger an unsolicited
     * dialog.
     */
    private fun promptWithFallback(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        credentialOnly: Boolean,
        onResult: (Result) -> Unit,
    ) {
        // The main executor is what makes onResult run on the main thread, as authenticate
        // documents.
        val executor = ContextCompat.getMainExecutor(activity)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onResult(Result.Success)
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // Biometric path failed on a fallback-eligible code, or the
                // user chose the password button. Retry with device
                // credential — but only if credential is actually enrolled;
                // otherwise we'd just loop. If the user cancels the
                // credential prompt, the recursion sees credentialOnly=true
                // and routes to Result.UserCanceled via the standard branch
                // below.
                val biometricFailedButCredentialAvailable =
                    !credentialOnly &&
                        hasDeviceCredential(activity) &&
                        (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                            isBiometricUnusable(errorCode))
                if (biometricFailedButCredentialAvailable) {
                    Log.w(
                        "BiometricGate",
                        "biometric unusable/switch (code=$errorCode) → fallback to device credential",
                    )
                    // Re-prompt on a later main-loop pass, credential only.
                    activity.window.decorView.post {
                        // Runs after this callback has returned, so the new prompt is never built
                        // from inside the old prompt's error callback. With credentialOnly = true
                        // the retry can't fall back again, so at most one extra prompt is shown.
                        promptWithFallback(activity, title, subtitle, credentialOnly = true, onResult)
                    }
                    // No onResult here: the caller gets exactly one final Result, from the
                    // credential-only retry.
                    return
                }
                // Reaching here with ERROR_NEGATIVE_BUTTON means no device credential is set, or
                // this was already the credential-only pass, so it counts as a cancel rather than
                // an error.
                val result = when (errorCode) {
                    BiometricPrompt.ERROR_USER_CANCELED,
                    BiometricPrompt.ERROR_CANCELED,
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                    -> Result.UserCanceled
                    else -> Result.Error(errorCode, errString.toString())
                }
                // On every path except the fallback, this is the only Result delivered for this
                // prompt.
                onResult(result)
            }

            override fun onAuthenticationFailed() {
                // BiometricPrompt fires this on a single mismatch but keeps
                // the prompt open for retries. We only surface a final
                // Result on onAuthenticationError, so swallow this callback.
            }
        }

        val prompt = BiometricPrompt(activity, executor, callback)
        val info = BiometricPrompt.PromptInfo.Builder().apply {
            setTitle(title)
            setSubtitle(subtitle)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30+ lets one PromptInfo wear multiple authenticator
                // bits via bitwise OR. Credential-only path skips the
                // biometric bit entirely so the prompt shows straight
                // PIN/pattern/password.
                @Suppress("DEPRECATION")
                setAllowedAuthenticators(
                    if (credentialOnly) {
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
                    } else {
                        // With the device credential allowed, the OS supplies its own credential
                        // option, so no negative button text is set on this path.
                        BiometricManager.Authenticators.BIOMETRIC_STRONG or
                            BiometricManager.Authenticators.DEVICE_CREDENTIAL
                    }
                )
            } else {
                // API 23–29: biometric prompt with a "use password" button
                // when biometrics work, otherwise the device credential.
                val biometricOk = BiometricManager.from(activity)
                    .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
                    BiometricManager.BIOMETRIC_SUCCESS
                // The builder rejects a biometric-only PromptInfo without negative button text, so
                // the text must be set on this branch. The fallback above treats that button as a
                // request for the credential prompt.
                if (!credentialOnly && biometricOk) {
                    setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    setNegativeButtonText(activity.getString(R.string.biometric_use_password))
                } else {
                    setDeviceCredentialAllowed(true)
                }
            }
        }.build()

        prompt.authenticate(info)
    }

    /**
     * Biometric error codes where retrying with device credential is
     * reasonable. Imperfect matching is acceptable here — false positives
     * just show the PIN dialog, and the cost is one extra tap compared to
     * the worst alternative of being permanently locked out.
     */
    private fun isBiometricUnusable(code: Int): Boolean = code in setOf(
        BiometricPrompt.ERROR_LOCKOUT,
        BiometricPrompt.ERROR_LOCKOUT_PERMANENT,
        BiometricPrompt.ERROR_HW_UNAVAILABLE,
        BiometricPrompt.ERROR_UNABLE_TO_PROCESS,
        BiometricPrompt.ERROR_NO_BIOMETRICS,
        BiometricPrompt.ERROR_HW_NOT_PRESENT,
    )

    /**
     * True only when the device has an active PIN / pattern / password set,
     * per [KeyguardManager.isDeviceSecure].
     */
    fun hasDeviceCredential(context: Context): Boolean {
        val km = context.getSystemService(KeyguardManager::class.java)
        // A missing KeyguardManager is treated as no device credential, which also disables the
        // fallback.
        return km != null && km.isDeviceSecure
    }

    /**
     * Open the system's Security settings page, e.g. when
     * [checkAvailability] returns [BiometricAvailability.NO_LOCK_SCREEN] —
     * the user needs to set up a PIN / pattern / password before any
     * gated flow can complete.
     *
     * Errors are swallowed.
     */
    fun openSecuritySettings(context: Context) {
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the settings screen. A
            // missing settings activity is swallowed by runCatching.
            context.startActivity(
                Intent(Settings.ACTION_SECURITY_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
