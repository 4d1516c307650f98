package org.callavia.phoneos

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjectionManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.IntentCompat
import androidx.test.core.app.ActivityScenario
import java.util.Collections
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.callavia.phoneos.core.Constants
import org.callavia.phoneos.openclaw.service.ScreenCaptureService
import org.callavia.phoneos.testing.HttpsTunnelServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper

/** The AI chat (route `chat`) from the launcher: its on-device model and its screen assistant. */
@RunWith(RobolectricTestRunner::class)
class ChatFromLauncherTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val driver = AppDriver(compose)
    private val app get() = driver.app as CallaViaApp
    private var server: HttpsTunnelServer? = null

    /** Requests to the fixed https hosts, as `host/path`. */
    private val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    @After
    fun closeApp() {
        driver.close()
        server?.close()
    }

    private fun text(id: Int) = app.getString(id)

    /** With a wallet, from the launcher through the first run (binding put off and what [before] does) to the chat. */
    private fun openChat(before: () -> Unit = {}): ActivityScenario<Activity> {
        runBlocking { app.walletManager.generateWallet() }
        return driver.launch().also {
            driver.passFirstRunAndOpen("chat") {
                driver.waitFor(text(R.string.first_launch_choose_bind_later))
                driver.click(text(R.string.first_launch_choose_bind_later))
                before()
            }
        }
    }

    @Test
    fun `with Use local model on, the chat's downloaded model loads and streams the reply, and the cloud gets no request`() {
        server = HttpsTunnelServer { request ->
            requests += "${request.getHeader("Host")}${request.path}"
            if (request.path!!.endsWith(Constants.LOCAL_MODEL_FILENAME)) MockResponse().setBody("GGUF model")
            else MockResponse().setResponseCode(404)
        }
        // A phone with 3 GB free, as its ActivityManager reports it (Robolectric's reports none).
        shadowOf(app.getSystemService(ActivityManager::class.java)!!)
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 3L shl 30 })
        openChat {
            driver.openSettings()
            driver.flip(text(R.string.settings_use_local_model))
            driver.click(text(R.string.action_save))
        }

        compose.onNodeWithContentDescription(text(R.string.settings_use_local_model)).performClick()
        driver.waitFor(text(R.string.common_completed))
        val prefs = app.getSharedPreferences(Constants.AI_PREFS_NAME, Context.MODE_PRIVATE)
        compose.waitUntil(15_000) { idleMainLooper(); prefs.getString(Constants.KEY_LOCAL_MODEL_PATH, null) != null }
        compose.onNode(hasSetTextAction()).performTextInput("hello from the phone")
        driver.click(text(R.string.action_send))

        // The user's bubble, and the model's reply: the stand-in streams back the user's words, token by token.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("hello from the phone").fetchSemanticsNodes().size == 2 }
        assertTrue(Constants.LOCAL_MODEL_DOWNLOAD_URL.substringAfter("//") in requests)
        // The cloud provider: Settings' API URL, left at its default.
        assertTrue(requests.none { it.startsWith("api.openai.com/") })
    }

    @Test
    fun `the screen assistant switch asks to allow screen capture, whose grant goes through the capture service`() {
        val scenario = openChat()

        compose.onNode(isToggleable()).performClick()
        compose.waitForIdle()
        scenario.onActivity {
            val consent = shadowOf(it).nextStartedActivityForResult.intent
            assertTrue(consent.filterEquals(app.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent()))
            shadowOf(it).receiveResult(consent, Activity.RESULT_OK, Intent().putExtra("grant", 7))
        }
        compose.waitForIdle()

        // The service runs in the foreground as a media projection and hands the grant to ScreenCaptureManager.
        // Robolectric has no media projection service, so no projection comes of it, and the service stops itself.
        val start = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == ScreenCaptureService::class.java.name }
        assertEquals(7, IntentCompat.getParcelableExtra(start, ScreenCaptureService.EXTRA_RESULT_DATA, Intent::class.java)?.getIntExtra("grant", 0))
        val service = Robolectric.buildService(ScreenCaptureService::class.java, start).create().startCommand(0, 1).get()
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.foregroundServiceType)
        assertTrue(shadowOf(service).isStoppedBySelf)

        compose.onNode(isToggleable()).performClick()
        compose.waitForIdle()
        assertEquals(ScreenCaptureService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }
}
