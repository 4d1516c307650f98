/*
 * Describes one onboarding page: headline and subtitle strings plus a drawing.
 */
package org.callavia.phoneos.ui.screen.onboarding

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable

internal data class OnbPage(
    @StringRes val headRes: Int,
    @StringRes val subRes: Int,
    val illustration: @Composable () -> Unit,
)
