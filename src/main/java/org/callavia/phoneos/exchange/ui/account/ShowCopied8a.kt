/*
 * Returns a launchable block that shows the copied message as a snackbar on the given host.
 */
package org.callavia.phoneos.exchange.ui.account

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal fun showCopied8a(
    snackbarHostState: SnackbarHostState,
    copiedMsg: String,
): suspend CoroutineScope.() -> Unit = {
    snackbarHostState.showSnackbar(copiedMsg)
}
