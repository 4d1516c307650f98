/*
 * Robolectric Compose test of CallaViaTheme. It checks that the dark flag selects the app colors,
 * the Material scheme and the exchange palette together, and that the theme styles the window's
 * status and navigation bars. The flag is Compose state, so flipping it recomposes the theme, and
 * runOnIdle checks the result after recomposition.
 */
package org.callavia.phoneos.ui.theme

import androidx.activity.ComponentActivity
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.WindowCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallaViaThemeTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun darkFlagPicksAllThreePalettesAndStylesTheBars() {
        // Compose state, so assigning it later recomposes the theme.
        var dark by mutableStateOf(true)
        lateinit var colors: CallaViaColors
        lateinit var scheme: ColorScheme
        lateinit var ex: ExchangeColors
        // The palettes can only be read inside composition, so the content copies them into the
        // test's variables.
        compose.setContent {
            CallaViaTheme(darkTheme = dark) {
                colors = CallaViaTheme.colors
                scheme = MaterialTheme.colorScheme
                ex = CallaViaTheme.ex
            }
        }
        val window = compose.activity.window
        // The insets controller reports whether the status bar uses light-theme (dark) icons.
        val bars = WindowCompat.getInsetsController(window, window.decorView)

        compose.runOnIdle {
            assertTrue(colors.isDark)
            assertEquals(Dark2, scheme.background)
            assertSame(DarkExchangeColors, ex)
            // In dark mode the window bars take the app palette's own bar colors.
            assertEquals(colors.statusBar.toArgb(), window.statusBarColor)
            assertEquals(colors.bottomBar.toArgb(), window.navigationBarColor)
            assertFalse(bars.isAppearanceLightStatusBars)
        }
        // Flipping the flag should swap every palette on the next recomposition.
        dark = false
        compose.runOnIdle {
            assertFalse(colors.isDark)
            assertEquals(Light1, scheme.background)
            assertSame(LightExchangeColors, ex)
            // In light mode the status bar is painted Light1, the same color as the light
            // background, and its icons switch to the light-bar appearance.
            assertEquals(Light1.toArgb(), window.statusBarColor)
            assertTrue(bars.isAppearanceLightStatusBars)
        }
    }
}
