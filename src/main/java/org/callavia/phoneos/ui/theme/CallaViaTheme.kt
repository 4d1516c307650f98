/*
 * Chooses a matched set of colors from darkTheme and makes it available to every composable
 * beneath it. Each mode pairs a Material3 color scheme with a CallaViaColors and an ExchangeColors
 * value. The custom values go through composition locals, and the scheme goes to MaterialTheme
 * along with callaViaTypography. Content then reads app colors through the CallaViaTheme object
 * and Material colors through MaterialTheme. After each composition, a side effect also colors the
 * system bars and sets their icon contrast to match.
 */
package org.callavia.phoneos.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Inside the CallaViaTheme composable, these getters return the set it selected. Being
 * ReadOnlyComposable, they only read a local and add no group to the composition.
 */
object CallaViaTheme {
    val colors: CallaViaColors
        @Composable
        @ReadOnlyComposable
        get() = LocalCallaViaColors.current

    /**
     * Outside any CallaViaTheme call, this returns the default that LocalExchangeColors was
     * created with.
     */
    val ex: ExchangeColors
        @Composable
        @ReadOnlyComposable
        get() = LocalExchangeColors.current
}

// Dark Color Scheme
private val CallaViaDarkColorScheme = darkColorScheme(
    primary = orangeCta,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF331500),
    onPrimaryContainer = orangeCta,
    secondary = YellowWarn,
    onSecondary = Color.Black,
    secondaryContainer = Color(0xFF332200),
    onSecondaryContainer = YellowWarn,
    error = RedSell,
    onError = Color.White,
    background = Dark2,
    onBackground = TextDark1,
    surface = Dark3,
    onSurface = TextDark1,
    surfaceVariant = Dark5,
    onSurfaceVariant = TextDark2,
    outline = Dark6,
    outlineVariant = Dark7,
    scrim = Color(0x80000000),
)

// Light Color Scheme
private val CallaViaLightColorScheme = lightColorScheme(
    primary = orangeCta,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFE0C8),
    onPrimaryContainer = orangeCta,
    inversePrimary = orangeCta,
    secondary = YellowWarn,
    onSecondary = Color.Black,
    secondaryContainer = Color(0xFFFFF3D0),
    onSecondaryContainer = Color(0xFF664D00),
    error = RedSell,
    onError = Color.White,
    background = Light1,
    onBackground = TextLight1,
    surface = Light3,
    onSurface = TextLight1,
    surfaceVariant = Light4,
    onSurfaceVariant = TextLight2,
    outline = Light5,
    outlineVariant = Light5,
    inverseSurface = Color(0xFFFFF5EE),
    inverseOnSurface = TextLight1,
    scrim = Color(0x33000000),
)

// Custom colors for dark mode
private val DarkColors = CallaViaColors(
    isDark = true,
    background = Dark2,
    cardBackground = Dark3,
    inputBackground = Dark4,
    divider = Dark5,
    cardBorder = Dark6,
    cardBorderLight = Dark7,
    bottomBar = Dark8,
    primary = orangeCta,
    primaryDim = Color(0xFFE07D3E),
    success = GreenBuy,
    error = RedSell,
    secondary = YellowWarn,
    textPrimary = TextDark1,
    textSecondary = TextDark2,
    textMuted = TextDark3,
    textDisabled = TextDark4,
    navy = TextDark1,
    statusBar = Dark1,
    surface = Dark3,
    navBar = Dark1,
    navBarSelected = Dark3,
    divider2 = Dark5,
)

// Custom colors for light mode
private val LightColors = CallaViaColors(
    isDark = false,
    background = Light1,
    cardBackground = Light3,
    inputBackground = Light1,
    divider = Light4,
    cardBorder = Light5,
    cardBorderLight = Light5,
    bottomBar = Light2,
    primary = orangeCta,
    primaryDim = Color(0xFFE07D3E),
    success = GreenBuy,
    error = RedSell,
    secondary = YellowWarn,
    textPrimary = TextLight1,
    textSecondary = TextLight2,
    textMuted = TextLight3,
    textDisabled = TextLight4,
    navy = TextLight1,
    statusBar = Light1,
    surface = Light3,
    navBar = Light1,
    navBarSelected = Light2,
    divider2 = Light3,
)

/**
 * Composables read outside CallaViaTheme get the dark palette. Being static, a new value
 * recomposes the whole provided subtree rather than tracking readers, which suits a value that
 * changes only with the theme.
 */
val LocalCallaViaColors = staticCompositionLocalOf { DarkColors }

/**
 * darkTheme follows the system setting on each composition unless a caller passes a value, which
 * fixes the mode regardless of the device.
 */
@Composable
fun CallaViaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // All three choices depend on the same flag, so the palettes never mix modes; for example,
    // darkTheme = false gives LightColors, CallaViaLightColorScheme and LightExchangeColors
    // together.
    val colors = if (darkTheme) DarkColors else LightColors
    val colorScheme = if (darkTheme) CallaViaDarkColorScheme else CallaViaLightColorScheme
    val exchangeColors = if (darkTheme) DarkExchangeColors else LightExchangeColors

    // Set status bar color based on theme
    val view = LocalView.current
    // In edit mode, such as a layout preview, the window is left alone.
    if (!view.isInEditMode) {
        SideEffect {
            // If the view's context is not itself an Activity, the safe cast gives null and the
            // side effect ends without styling either bar.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            // The status bar uses statusBar (Dark1 or Light1), while the navigation bar uses
            // bottomBar (Dark8 or Light2).
            window.statusBarColor = colors.statusBar.toArgb()
            window.navigationBarColor = colors.bottomBar.toArgb()
            val insetsController = WindowCompat.getInsetsController(window, view)
            // Use dark icons when light theme (background is light)
            insetsController.isAppearanceLightStatusBars = !darkTheme
            // The navigation bar icons follow the same rule as the status bar icons: light
            // appearance is true only in light mode.
            insetsController.isAppearanceLightNavigationBars = !darkTheme
        }
    }

    // Both locals are provided outside MaterialTheme, so content sees the chosen palettes
    // alongside the scheme; otherwise CallaViaTheme.colors would give the dark default even in
    // light mode.
    CompositionLocalProvider(
        LocalCallaViaColors provides colors,
        LocalExchangeColors provides exchangeColors
    ) {
        // Material components draw from the chosen scheme, whose primary, secondary and error
        // colors match those of the custom palette.
        MaterialTheme(
            colorScheme = colorScheme,
            typography = callaViaTypography,
            content = content
        )
    }
}
