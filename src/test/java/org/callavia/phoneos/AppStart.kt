package org.callavia.phoneos

import android.app.Activity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test: `build/test -Dtest=AppStart` (surefire leaves it out of
 * the normal run). It starts the app as Android does, lets the UI settle, prints the texts on
 * screen and saves a screenshot to target/start.png.
 * - `-Dstart.link=<uri>` opens a deep link instead of the launcher intent; an activity the app then
 *   starts (e.g. the SHKD import confirmation) is started too and shown.
 * - `-Dstart.route=<route>` passes the first run (language pick in English, onboarding) and opens
 *   that route of the app's navigation graph (AppNavigation.kt): a tab (trade, social, proai, node,
 *   mine) through the bottom bar, any other route (e.g. dex, earn, wallet, asset_detail/ETH) on
 *   MainActivity's NavController as the app navigates; a route not in the graph fails with the
 *   graph's error.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val driver = AppDriver(compose)
        val link = System.getProperty("start.link")?.takeIf { it.isNotBlank() }
        val route = System.getProperty("start.route")?.takeIf { it.isNotBlank() }
        var scenario = driver.launch(link)
        // The permission request MainActivity makes is the system's; the activity a link starts is the app's.
        generateSequence { driver.nextStartedActivity() }.firstOrNull { it.component?.packageName == driver.app.packageName }?.let { started ->
            println("started ${started.component?.className}")
            scenario = ActivityScenario.launch<Activity>(started)
            compose.waitForIdle()
        }
        if (route != null) driver.passFirstRunAndOpen(route)
        driver.texts().forEach(::println)
        val shot = File("target/start.png")
        scenario.onActivity { driver.screenshot(it, shot) }
        println("screenshot: ${shot.absolutePath}")
    }
}
