/*
 * Checks that a started meeting runs as a foreground service with a notification on its own
 * channel, and that the notification's hang-up action ends the session. The test registers an
 * active session, starts the service through its start helper, and builds the recorded service
 * intent with Robolectric so the command runs synchronously. It then delivers the hang-up intent
 * to the same service instance and checks the signal counter, the registry and that the service
 * stopped itself.
 */
package org.callavia.phoneos.social.meeting

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeetingAudioServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * A started meeting keeps a foreground notification on its channel; the notification's hang-up
     * ends the session and signals the meeting screen.
     */
    @Test
    fun meetingNotificationAndHangup() {
        // Marks the session active first, so the later check that hang-up cleared it is
        // meaningful.
        ActiveMeetingSessionRegistry.setActive("r-86", "g-86", "Readers", true)
        MeetingAudioService.start(
            ctx = app, roomId = "r-86", groupId = "g-86", groupName = "Readers", hostNick = "pgold_86001",
            joinUrl = "wss://sfu.example/r-86", token = "t", isHost = true, pgoldUid = "pgold_86001",
        )
        // The helper only starts the service; the recorded intent is replayed into a controlled
        // service so onCreate and onStartCommand run here.
        val controller = Robolectric.buildService(MeetingAudioService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(MeetingAudioService.NOTIFICATION_ID, shadowOf(controller.get()).lastForegroundNotificationId)
        assertEquals(MeetingAudioService.CHANNEL_ID, notification.channelId)
        assertTrue(shadowOf(notification).contentTitle.toString().contains("Readers"))

        // Read before the hang-up so the check can compare against it.
        val before = MeetingAudioService.hangupSignalGen
        // The two-millisecond pause separates the hang-up from the earlier reading in time; the
        // assertion needs only that the value grows.
        Thread.sleep(2)
        // The same controller receives a second start command, this time with the hang-up action.
        controller.withIntent(Intent(app, MeetingAudioService::class.java).setAction(MeetingAudioService.ACTION_HANGUP))
            .startCommand(0, 2)
        assertTrue(MeetingAudioService.hangupSignalGen > before)
        assertFalse(ActiveMeetingSessionRegistry.isActive)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
