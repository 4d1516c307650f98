/*
 * Feeds ForceUpdateGate one update JSON from a local server and checks what it shows over a plain
 * text home. A forced newer version replaces the content, an optional one opens a dialog over it,
 * and the current version shows nothing. serve must run before setContent so that the gate reads
 * the local URL when it starts its check. tearDown puts the constant back for later tests.
 */
package org.callavia.phoneos.ui.screen

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.callavia.phoneos.core.Constants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The update URL is a constant with no setting: the test points the constant at the local server
 * for its run (see [pointUpdateUrlAt]).
 */
@RunWith(RobolectricTestRunner::class)
class AppUpdateCheckerTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val server = MockWebServer()
    /**
     * Read at construction, before any test repoints the constant, so tearDown can restore the
     * value.
     */
    private val original = Constants.UPDATE_CHECK_URL

    @After
    fun tearDown() {
        pointUpdateUrlAt(original)
        server.shutdown()
    }

    private fun pointUpdateUrlAt(url: String) {
        val field = Constants::class.java.getDeclaredField("UPDATE_CHECK_URL")
        val unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = unsafeField.get(null)
        val unsafeClass = unsafe.javaClass
        val base = unsafeClass.getMethod("staticFieldBase", java.lang.reflect.Field::class.java).invoke(unsafe, field)
        val offset = unsafeClass.getMethod("staticFieldOffset", java.lang.reflect.Field::class.java).invoke(unsafe, field) as Long
        unsafeClass.getMethod("putObject", Any::class.java, Long::class.javaPrimitiveType, Any::class.java).invoke(unsafe, base, offset, url)
    }

    private fun serve(body: String) {
        server.enqueue(MockResponse().setBody(body))
        server.start()
        pointUpdateUrlAt(server.url("/apk/phone-version.json").toString())
    }

    @Test
    fun forcedNewerVersionReplacesTheAppWithTheUpdateScreen() {
        // Here the newer version sits in a nested android object, alongside a checksum.
        serve("""{"android":{"latest":"99.0.0","url":"http://localhost/app.apk","apk_sha256":"AB"},"forceUpdate":true,"releaseNotes":"Security fixes"}""")
        compose.setContent { ForceUpdateGate { Text("home content") } }

        compose.waitUntil(10_000) { compose.onAllNodesWithText("Security fixes", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("home content").assertDoesNotExist()
        // The check must send an Accept header for JSON and the app's version code.
        val request = server.takeRequest()
        assertEquals("application/json", request.getHeader("Accept"))
        assertEquals(Constants.APP_VERSION_CODE.toString(), request.getHeader("X-App-Version"))
    }

    @Test
    fun optionalUpdateFromTopLevelFieldsIsADismissableDialogOverTheApp() {
        // The same data given in top-level versionName and downloadUrl fields must be understood
        // too.
        serve("""{"versionName":"99.1","downloadUrl":"http://localhost/app.apk","forceUpdate":false,"releaseNotes":"New charts"}""")
        compose.setContent { ForceUpdateGate { Text("home content") } }

        compose.waitUntil(10_000) { compose.onAllNodesWithText("New charts", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("home content").assertExists()
    }

    @Test
    fun sameVersionOffersNothing() {
        // Even with forceUpdate set, a version equal to the app's own offers nothing.
        serve("""{"versionName":"${Constants.APP_VERSION_NAME}","forceUpdate":true}""")
        compose.setContent { ForceUpdateGate { Text("home content") } }

        // Waits for the request and for Compose to settle before checking that the home text
        // remains.
        compose.waitUntil(10_000) { server.requestCount >= 1 }
        compose.waitForIdle()
        compose.onNodeWithText("home content").assertExists()
    }
}
