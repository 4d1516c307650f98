package org.callavia.phoneos.announcement

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * 返回按钮图标.
 */
internal val backArrowIcon: @Composable () -> Unit = {
	Icon(Icons.Filled.ArrowBack, "back",
		tint = CallaViaTheme.ex.textPrimary)
}
