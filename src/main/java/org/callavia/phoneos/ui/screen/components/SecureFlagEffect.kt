package org.callavia.phoneos.ui.screen.components

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

/**
 * Marks the Activity window FLAG_SECURE while the caller is composed, so screenshots and the
 * recents preview of a secret-bearing page stay blank. The flag is cleared on dispose. A context
 * that is not an Activity has no window to mark, and nothing happens.
 */
@Composable
fun SecureFlagEffect() {
    val context = LocalContext.current
    DisposableEffect(context) {
        val window = (context as? Activity)?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
}
