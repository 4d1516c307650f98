/*
 * Checks VoiceMeetingLauncher's two entry paths, host start and audience join. Each test gives the
 * rig a canned JSON reply for one meeting path and signs in a numeric user. It then runs the
 * launcher through onMain, reads back the request the launcher sent, and checks the extras of the
 * VoiceMeetingActivity intent the launcher started.
 */
package org.callavia.phoneos.social.meeting

import android.content.Intent
import android.os.Looper
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.callavia.phoneos.social.ImTestRig
import org.callavia.phoneos.testing.EntryPointTestApp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The launcher resolves its Hilt entry points through EntryPointTestApp's hand-built component,
 * since the generated one is absent.
 */
@Config(application = EntryPointTestApp::class)
@RunWith(RobolectricTestRunner::class)
class VoiceMeetingLauncherTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own rig, which
     * tearDown shuts down.
     */
    private val rig = ImTestRig()

    @After
    fun tearDown() = rig.shutdown()

    /** Runs the launcher off the main thread while the main looper (which starts the activity) keeps turning. */
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    private fun <T> onMain(block: suspend () -> T): T {
        // Runs on an IO thread so the test thread stays free to turn the main looper while the
        // launcher suspends.
        val job: Deferred<T> = GlobalScope.async(Dispatchers.IO) { block() }
        // There is no timeout, so a launcher that never finishes hangs the test.
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // If the block threw, getCompleted rethrows that exception here.
        return job.getCompleted()
    }

    /**
     * nextStartedActivity takes the intent off Robolectric's queue, so each call reads a different
     * start.
     */
    private fun startedMeeting(): Intent = shadowOf(rig.app).nextStartedActivity.also {
        assertEquals(VoiceMeetingActivity::class.java.name, it.component!!.className)
    }

    /** The host's start request names the group and host; the meeting screen opens as host with the room's join data. */
    @Test
    fun hostStartsMeetingAndItsScreenOpens() {
        // The reply's hostToken is what the test expects in EXTRA_TOKEN, and its roomId is what
        // the test expects startAsHost to return.
        rig.on("/im/probe/meeting/start", """{"code":0,"data":{"roomId":"r-84","joinUrl":"wss://sfu.example/r-84","hostToken":"ht"}}""")
        rig.signIn(84001)

        // getOrThrow turns a failed Result into an exception, so a failed start fails the test.
        assertEquals("r-84", onMain { VoiceMeetingLauncher.startAsHost(rig.app, "g-84", "Readers") }.getOrThrow())
        val request = rig.take("/im/probe/meeting/start")
        assertEquals("Bearer token-84001", request.getHeader("Authorization"))
        // The header carries the bare numeric id, while the body (below) carries it with the
        // pgold_ prefix: 84001 becomes pgold_84001.
        assertEquals("84001", request.getHeader("X-Progold-Uid"))
        val body = JSONObject(request.body.readUtf8())
        // Comparing pairs checks both body fields in one assertion.
        assertEquals("g-84" to "pgold_84001", body.getString("group_id") to body.getString("host_uid"))

        val intent = startedMeeting()
        assertEquals("r-84", intent.getStringExtra(VoiceMeetingActivity.EXTRA_ROOM_ID))
        assertEquals("wss://sfu.example/r-84", intent.getStringExtra(VoiceMeetingActivity.EXTRA_JOIN_URL))
        assertEquals("ht", intent.getStringExtra(VoiceMeetingActivity.EXTRA_TOKEN))
        assertEquals(true, intent.getBooleanExtra(VoiceMeetingActivity.EXTRA_IS_HOST, false))
        assertEquals("pgold_84001", intent.getStringExtra(VoiceMeetingActivity.EXTRA_PGOLD_UID))
        assertEquals("Readers", intent.getStringExtra(VoiceMeetingActivity.EXTRA_GROUP_NAME))
    }

    /** A member joins with the room id; the screen opens as audience under the host's name. */
    @Test
    fun memberJoinsMeetingAsAudience() {
        // This reply has no roomId, so the room id comes from the caller ("r-85").
        rig.on("/im/probe/meeting/join", """{"code":0,"data":{"joinUrl":"wss://sfu.example/r-85","token":"jt"}}""")
        rig.signIn(85002)

        onMain { VoiceMeetingLauncher.joinAsAudience(rig.app, "r-85", "g-85", "Readers", "Alice") }.getOrThrow()
        val body = JSONObject(rig.take("/im/probe/meeting/join").body.readUtf8())
        assertEquals("r-85" to "pgold_85002", body.getString("room_id") to body.getString("user_uid"))

        val intent = startedMeeting()
        assertEquals("jt", intent.getStringExtra(VoiceMeetingActivity.EXTRA_TOKEN))
        // The default is true, so false can only come from the extra itself.
        assertEquals(false, intent.getBooleanExtra(VoiceMeetingActivity.EXTRA_IS_HOST, true))
        assertEquals("Alice", intent.getStringExtra(VoiceMeetingActivity.EXTRA_HOST_NICK))
        assertEquals("pgold_85002", intent.getStringExtra(VoiceMeetingActivity.EXTRA_PGOLD_UID))
    }
}
