package org.callavia.phoneos.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Getters only read composition locals, so they need a composable caller and emit no composition
 * group.
 */
object CallaViaTheme {
    val colors: CallaViaColors
        @Composable
        @ReadOnlyComposable
        get() = LocalCallaViaColors.current

    val ex: ExchangeColors
        @Composable
        @ReadOnlyComposable
        get() = LocalExchangeColors.current
}
