package org.callavia.phoneos.ui.screen.onboarding

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

/**
 * Tiny persistence layer for the "seen onboarding" flag.
 *
 * Exposed as a Compose-observable [seen] State so readers re-compose as soon
 * as the flag changes.
 *
 * Until [init] has run, [seen] stays at the default `false`.
 */
object OnboardingPreferences {
    private const val PREFS_NAME = "callavia_onboarding"
    private const val KEY_SEEN = "onboarding_seen"
    private const val TAG = "OnboardingPrefs"

    private val _seen = mutableStateOf(false)
    val seen: State<Boolean> get() = _seen

    fun init(context: Context) {
        // A failed read becomes false, so the flag reads as not seen instead of throwing.
        _seen.value = try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_SEEN, false)
        } catch (t: Throwable) {
            Log.e(TAG, "init failed, treating as not-seen", t)
            false
        }
        Log.i(TAG, "init seen=${_seen.value}")
    }

    fun setSeen(context: Context) {
        // The state is set before the write, so readers recompose even if persisting fails. In
        // that case the next init reads false again.
        _seen.value = true
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_SEEN, true)
                .apply()
            Log.i(TAG, "setSeen=true")
        } catch (t: Throwable) {
            Log.e(TAG, "setSeen persist failed", t)
        }
    }
}
