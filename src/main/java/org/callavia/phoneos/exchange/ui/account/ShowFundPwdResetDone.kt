/*
 * Returns a launchable block that shows the fund password reset message as a snackbar.
 */
package org.callavia.phoneos.exchange.ui.account

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

/**
 * If another snackbar is showing on the same host, this call waits its turn.
 */
internal fun showFundPwdResetDone(
    snackbarHostState: SnackbarHostState,
    fundPwdResetDoneMsg: String,
): suspend CoroutineScope.() -> Unit = {
    snackbarHostState.showSnackbar(fundPwdResetDoneMsg)
}
