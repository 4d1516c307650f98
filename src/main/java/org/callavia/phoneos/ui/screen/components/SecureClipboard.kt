package org.callavia.phoneos.ui.screen.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.util.Log

/**
 * Secure clipboard helper for sensitive data.
 *
 * Applies two security measures:
 * 1. Marks the ClipData as "sensitive" via EXTRA_IS_SENSITIVE on Android 13+,
 *    which suppresses the system clipboard preview.
 * 2. Automatically clears the clipboard after [autoClearMs] (default 60 s) by
 *    replacing the current clipboard content with an empty clip.
 *
 * Usage:
 *   context.copySensitive(label = "Wallet Seed Phrase", value = mnemonic)
 */
private const val TAG = "SecureClipboard"

// Auto-clear delay in milliseconds
const val DEFAULT_SENSITIVE_AUTO_CLEAR_MS = 60_000L

/**
 * The key is spelled out as a literal rather than taken from a framework constant.
 */
private const val EXTRA_IS_SENSITIVE = "android.content.extra.IS_SENSITIVE"

@Suppress("DEPRECATION")
fun Context.copySensitive(
    label: String,
    value: String,
    autoClearMs: Long = DEFAULT_SENSITIVE_AUTO_CLEAR_MS
) {
    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText(label, value)

    // Mark as sensitive on Android 13+ to suppress clipboard preview UI
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        clip.description.extras = PersistableBundle().apply {
            putBoolean(EXTRA_IS_SENSITIVE, true)
        }
    }

    cm.setPrimaryClip(clip)

    // Auto-clear: replace clipboard with empty content after the delay
    if (autoClearMs > 0) {
        // Each copy posts its own uncancelled timer on the main looper, which holds value and
        // label until it fires.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                // Clear if our content is still on the clipboard, or if it cannot be read
                // because the app is in the background
                val primary = cm.primaryClip
                val current = primary?.getItemAt(0)?.text?.toString()
                // Matches by text of the first item only, so the same text copied again elsewhere
                // is still cleared.
                if (primary == null || current == value) {
                    cm.setPrimaryClip(ClipData.newPlainText("", ""))
                    Log.d(TAG, "Cleared sensitive clipboard (label=$label) after ${autoClearMs}ms")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Auto-clear failed (label=$label): ${e.message}")
            }
        }, autoClearMs)
    }
}
