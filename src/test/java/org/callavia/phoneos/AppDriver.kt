package org.callavia.phoneos

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.ViewGroup
import androidx.compose.runtime.tooling.CompositionData
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.NavHostController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleCallback
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import java.io.File
import org.callavia.phoneos.ui.navigation.Screen
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does, for the README's start command (AppStart) and the start tests:
 * the Application is the manifest's (CallaViaApp), and the activity is the one the manifest's
 * intent filters give the launcher intent, or a VIEW intent for a deep link. The UI is driven and
 * read through Compose's test rule, which waits for it to settle.
 */
class AppDriver(private val compose: ComposeTestRule) {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The launcher intent, or a VIEW intent for [link], bound to the activity the manifest resolves it to. */
    fun intentFor(link: String? = null): Intent {
        val pm = app.packageManager
        val intent = if (link == null) {
            checkNotNull(pm.getLaunchIntentForPackage(app.packageName)) { "the manifest declares no launcher activity" }
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        }
        val info = checkNotNull(pm.resolveActivity(intent, 0)) { "no activity of the manifest handles $intent" }
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name)
    }

    /** Launches the activity [intentFor] gives and waits until its UI is idle. */
    fun launch(link: String? = null): ActivityScenario<Activity> =
        ActivityScenario.launch<Activity>(intentFor(link)).also { launched += it; compose.waitForIdle() }

    private val launched = mutableListOf<ActivityScenario<Activity>>()

    /** Destroys what [launch] started: a test's activity left running would recompose and call out into later tests. */
    fun close() = launched.forEach { it.close() }

    /** The next activity the app asked to start (Robolectric records it instead of starting it). */
    fun nextStartedActivity(): Intent? = shadowOf(app).nextStartedActivity

    fun click(text: String) {
        compose.onAllNodesWithText(text).onFirst().performClick()
        compose.waitForIdle()
    }

    /** Waits (on Compose's clock) until [text] is shown. */
    fun waitFor(text: String, timeoutMs: Long = 15_000) {
        try {
            compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("\"$text\" is not shown; the screen shows ${texts()}", e)
        }
    }

    /** First run: the language pick (the activity is then created again in that language) and the onboarding, skipped to its last page. */
    fun passFirstRun(language: String = "English") {
        waitFor(language)
        click(language)
        click("Continue")
        waitFor("Skip")
        click("Skip")
        waitFor("Enter")
        click("Enter")
    }

    private var watcher: ActivityLifecycleCallback? = null

    /**
     * The first run, then what [before] does, then [route]: a tab through the bottom bar, any other
     * route of the app's graph on the NavController of the running MainActivity, as the app's own
     * `go(route)` does (a route not in the graph fails with the graph's error).
     */
    fun passFirstRunAndOpen(route: String, before: () -> Unit = {}) {
        // Compose adds a window's composition to the set its ComposeView is tagged with before it
        // attaches (what layout inspectors read); the language pick creates MainActivity again.
        // The monitor holds its callbacks weakly: this one is kept in [watcher], or a garbage
        // collection before the language pick dropped it, and no composition was seen.
        val compositions = mutableSetOf<CompositionData>()
        watcher = ActivityLifecycleCallback { activity, stage ->
            if (stage == Stage.CREATED) {
                activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)
                    ?.setTag(androidx.compose.ui.R.id.inspection_slot_table_set, compositions)
            }
        }.also { ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(it) }
        passFirstRun()
        before()
        val tab = Screen.tabs.firstOrNull { it.route == route }
        if (tab != null) return click(app.getString(tab.titleRes))
        val nav = compositions.asSequence().flatMap { it.slots() }.filterIsInstance<NavHostController>().first()
        compose.runOnIdle { nav.navigate(route) }
        compose.waitForIdle()
    }

    /** Settings, through the Me tab's advanced section. */
    fun openSettings() {
        click(app.getString(R.string.nav_mine))
        listOf(R.string.account_advanced_expand_cd, R.string.account_advanced_open_dev).forEach { id ->
            val label = app.getString(id)
            val byText = compose.onAllNodesWithText(label)
            (if (byText.fetchSemanticsNodes().isNotEmpty()) byText else compose.onAllNodesWithContentDescription(label))
                .onFirst().performScrollTo().performClick()
            compose.waitForIdle()
        }
        waitFor(app.getString(R.string.settings_title))
    }

    /** Flips the switch beside [label] (a row of the page's one column). */
    fun flip(label: String) {
        val at = compose.onNodeWithText(label).performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
        val switches = compose.onAllNodes(isToggleable())
        switches[switches.fetchSemanticsNodes().indexOfFirst { at in it.boundsInRoot.top..it.boundsInRoot.bottom }].performClick()
        compose.waitForIdle()
    }

    private fun CompositionData.slots(): Sequence<Any?> =
        compositionGroups.asSequence().flatMap { it.data.asSequence() + it.slots() }

    /** Every text on screen, top to bottom, in the order of the semantics tree. */
    fun texts(): List<String> = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }
        .filter { it.isNotBlank() }

    /** A PNG of [activity]'s window, drawn as the screen shows it. */
    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
