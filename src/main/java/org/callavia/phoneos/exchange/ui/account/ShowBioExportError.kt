/*
 * Builds a block that, once launched in a coroutine scope, shows the bio export error text in a
 * snackbar.
 */
package org.callavia.phoneos.exchange.ui.account

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

/**
 * The block suspends until the snackbar is dismissed, and its result is dropped.
 */
internal fun showBioExportError(
    snackbarHostState: SnackbarHostState,
    bioExportErrorMsg: String,
): suspend CoroutineScope.() -> Unit = {
    snackbarHostState.showSnackbar(bioExportErrorMsg)
}
