/*
 * Checks four small social helpers in isolation: the group-invite share intent, turning a recorded
 * clip into a voice payload, the talking-head avatar HTTP client, and LiveKit prewarming. Each
 * test calls the helper directly and checks what it returns or starts; only the avatar test uses a
 * local MockWebServer, with one queued reply per call.
 */
package org.callavia.phoneos.social

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.callavia.phoneos.social.meeting.LiveKitPrewarmer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SocialHelpersTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** A group invite opens the share chooser with the group's text ending in its deep link. */
    @Test
    fun groupInviteSharesTextWithDeepLink() {
        // The share runs off the application context; Robolectric records the chooser it starts.
        ShareHelper.shareGroupInvite(app, GroupManager.GroupInfo("g-88", "Readers", memberCount = 3, introduction = "book club"))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The typed getParcelableExtra overload needs a newer API level, so the older one is used
        // with the warning suppressed.
        @Suppress("DEPRECATION")
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text quotes the group name and shows its member count as "3/10000" along with the
        // introduction.
        assertTrue(text.contains("\"Readers\"") && text.contains("3/10000") && text.contains("book club"))
        assertTrue(text.endsWith("probephone://group/g-88"))
    }

    /** A recorded clip becomes a voice payload with its path, length and size; a missing file gives none. */
    @Test
    fun voiceClipBecomesPayload() {
        val clip = File(app.cacheDir, "clip.m4a").apply { writeBytes(ByteArray(1234)) }
        // The payload's size comes from the file itself, 1234 bytes, while the duration is passed
        // through as given.
        assertEquals(VoicePayload(filePath = clip.path, durationMs = 3_000, fileSize = 1234), RichMediaHelper.prepareVoiceMessage(clip.path, 3_000))
        // A path with no file yields null instead of a payload.
        assertNull(RichMediaHelper.prepareVoiceMessage(File(app.cacheDir, "none.m4a").path, 3_000))
    }

    /** The talking-head request carries the text and ids; the clip's URLs come back, snake_case accepted. */
    @Test
    fun avatarClipRequestAndReply() {
        val server = MockWebServer()
        // The reply mixes snake_case "audio_url" with camelCase "videoUrl", so the client must
        // read both spellings; the 503 below answers the second call.
        server.enqueue(MockResponse().setBody("""{"audio_url":"https://cdn.example/a.mp3","videoUrl":"https://cdn.example/v.mp4","duration":2.5}"""))
        server.enqueue(MockResponse().setResponseCode(503))
        server.start()
        try {
            val reply = GpuAvatarClient.getDigitalHumanVideo(server.url("/proai/gpu/avatar/talking_head").toString(),
                GpuAvatarClient.AvatarRequest("hello", guideId = "guide-1"))
            assertEquals(GpuAvatarClient.AvatarResponse(true, "https://cdn.example/a.mp3", "https://cdn.example/v.mp4", 2.5), reply)
            // takeRequest returns the first recorded request, the successful one.
            val body = JSONObject(server.takeRequest().body.readUtf8())
            assertEquals("hello" to "guide-1", body.getString("text") to body.getString("guideId"))
            // The request was built without a user id, and the body leaves that field out instead
            // of sending it as null.
            assertFalse(body.has("userId"))

            val failed = GpuAvatarClient.getDigitalHumanVideo(server.url("/x").toString(), GpuAvatarClient.AvatarRequest("hi"))
            // A non-2xx status yields a failed response whose error is "HTTP" and the status code.
            assertEquals(GpuAvatarClient.AvatarResponse(false, error = "HTTP 503"), failed)
        } finally {
            server.shutdown()
        }
    }

    /** Two seconds after app start LiveKit's and WebRTC's classes are loaded. */
    @Test
    fun liveKitIsPrewarmed() {
        // Warmup returns before loading finishes, so the flag is polled for up to ten seconds.
        LiveKitPrewarmer.warmup(app)
        val deadline = System.currentTimeMillis() + 10_000
        while (!LiveKitPrewarmer.isWarmedUp && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(LiveKitPrewarmer.isWarmedUp)
    }
}
