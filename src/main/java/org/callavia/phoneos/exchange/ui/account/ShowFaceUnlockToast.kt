/*
 * Returns a launchable block that reports the face unlock setting in a snackbar.
 */
package org.callavia.phoneos.exchange.ui.account

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

/**
 * wantOn picks the text: true shows faceUnlockOnToast and false shows faceUnlockOffToast.
 */
internal fun showFaceUnlockToast(
    snackbarHostState: SnackbarHostState,
    wantOn: Boolean,
    faceUnlockOnToast: String,
    faceUnlockOffToast: String,
): suspend CoroutineScope.() -> Unit = {
    snackbarHostState.showSnackbar(if (wantOn) faceUnlockOnToast else faceUnlockOffToast)
}
