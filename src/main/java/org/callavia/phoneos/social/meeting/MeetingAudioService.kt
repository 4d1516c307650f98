/*
 * Runs a foreground service that keeps a voice meeting alive in the background and shows an
 * ongoing, silent call notification. Callers use start, which copies the meeting's launch
 * arguments into intent extras, and stop. onStartCommand either tears down on a stop or hangup
 * action, or stores the extras and posts the notification. That notification reopens
 * VoiceMeetingActivity with the same extras and carries a hangup button that sends ACTION_HANGUP
 * back here. On teardown it clears ActiveMeetingSessionRegistry and updates hangupSignalGen, which
 * other code can poll to notice that the meeting ended.
 */
package org.callavia.phoneos.social.meeting

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.IBinder

import androidx.core.app.NotificationCompat

import org.callavia.phoneos.R

/**
 * Foreground service that keeps a [VoiceMeetingActivity] meeting running
 * while the meeting screen is in the background.
 *
 * Intent actions:
 *  - [ACTION_START] (or any other) → start foreground + show "点击返回会议" notif
 *  - [ACTION_STOP]                 → bump [hangupSignalGen], clear the session,
 *                                    stop foreground and remove the notif
 *  - [ACTION_HANGUP]               → sent by the notif's "挂断" button; handled
 *                                    the same way as [ACTION_STOP]
 */
class MeetingAudioService : Service() {

    companion object {
        /**
         * Fixed id so every startForeground call replaces the same notification rather than
         * stacking new ones.
         */
        const val NOTIFICATION_ID = 4201
        const val CHANNEL_ID = "probe_voice_meeting"
        const val ACTION_START = "org.callavia.phoneos.meeting.START"
        const val ACTION_STOP  = "org.callavia.phoneos.meeting.STOP"
        const val ACTION_HANGUP = "org.callavia.phoneos.meeting.HANGUP"

        const val EXTRA_ROOM_ID   = "room_id"
        const val EXTRA_GROUP_ID  = "group_id"
        const val EXTRA_GROUP_NAME= "group_name"
        const val EXTRA_HOST_NICK = "host_nick"
        const val EXTRA_JOIN_URL  = "join_url"
        const val EXTRA_TOKEN     = "token"
        const val EXTRA_IS_HOST   = "is_host"
        const val EXTRA_PGOLD_UID = "pgold_uid"

        /** Time of the last stop/hangup request; lets the activity notice a teardown. */
        @Volatile var hangupSignalGen = 0L
            private set

        /**
         * Convenience: actually START (or re-start) the foreground service.
         */
        fun start(
            ctx: Context,
            roomId: String, groupId: String?, groupName: String?, hostNick: String?,
            joinUrl: String, token: String, isHost: Boolean, pgoldUid: String?,
        ) {
            val i = Intent(ctx, MeetingAudioService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_ROOM_ID, roomId)
                putExtra(EXTRA_GROUP_ID, groupId)
                putExtra(EXTRA_GROUP_NAME, groupName)
                putExtra(EXTRA_HOST_NICK, hostNick)
                putExtra(EXTRA_JOIN_URL, joinUrl)
                putExtra(EXTRA_TOKEN, token)
                putExtra(EXTRA_IS_HOST, isHost)
                putExtra(EXTRA_PGOLD_UID, pgoldUid)
            }
            // Android requires a service started this way to call startForeground soon after,
            // which onStartCommand does for any action other than stop or hangup.
            ctx.startForegroundService(i)
        }

        /**
         * Delivered as a normal start command; if the service is not running, Android creates it
         * just to run the stop branch and exit.
         */
        fun stop(ctx: Context) {
            ctx.startService(Intent(ctx, MeetingAudioService::class.java).apply { action = ACTION_STOP })
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private var roomId: String? = null
    private var groupId: String? = null
    private var groupName: String? = null
    private var hostNick: String? = null
    private var joinUrl: String? = null
    private var token: String? = null
    private var isHost: Boolean = false
    private var pgoldUid: String? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent arrives when Android restarts the service after its process was killed
        // under START_STICKY. With no extras to rebuild the notification, the service stops
        // instead.
        if (intent == null) { stopSelf(); return START_NOT_STICKY }
        when (intent.action) {
            ACTION_STOP, ACTION_HANGUP -> {
                // Both actions bump the generation so the activity can tear down.
                hangupSignalGen = System.currentTimeMillis()
                ActiveMeetingSessionRegistry.clear()
                // Removes the notification along with the foreground state, so no stale ongoing
                // call stays in the shade.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // Every start overwrites all fields; an absent extra becomes null, and isHost defaults to
        // false.
        roomId    = intent.getStringExtra(EXTRA_ROOM_ID)
        groupId   = intent.getStringExtra(EXTRA_GROUP_ID)
        groupName = intent.getStringExtra(EXTRA_GROUP_NAME)
        hostNick  = intent.getStringExtra(EXTRA_HOST_NICK)
        joinUrl   = intent.getStringExtra(EXTRA_JOIN_URL)
        token     = intent.getStringExtra(EXTRA_TOKEN)
        isHost    = intent.getBooleanExtra(EXTRA_IS_HOST, false)
        pgoldUid  = intent.getStringExtra(EXTRA_PGOLD_UID)

        startForeground(NOTIFICATION_ID, buildNotification())
        // Sticky so Android recreates the service if its process is killed; that restart is the
        // null-intent case handled above.
        return START_STICKY
    }

    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // Created only once. Android keeps a channel's first settings, so changing the importance
        // or sound here has no effect on devices that already have the channel.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "群语音会议", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "保持后台会议音频"
                    setSound(null, null)
                    enableVibration(false)
                }
            )
        }
    }

    private fun buildNotification() = run {
        // Tap notification body → bring VoiceMeetingActivity back to front.
        val open = Intent(this, VoiceMeetingActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            // Forward the launch args so a recreated activity still has room_id etc.
            putExtra(EXTRA_ROOM_ID, roomId ?: "")
            putExtra(EXTRA_JOIN_URL, joinUrl ?: "")
            putExtra(EXTRA_TOKEN, token ?: "")
            putExtra(EXTRA_IS_HOST, isHost)
            putExtra(EXTRA_HOST_NICK, hostNick ?: "")
            putExtra(EXTRA_GROUP_ID, groupId ?: "")
            putExtra(EXTRA_PGOLD_UID, pgoldUid ?: "")
            putExtra(EXTRA_GROUP_NAME, groupName ?: "")
        }
        // Request codes 0 and 1 keep this and the hangup PendingIntent distinct.
        // FLAG_UPDATE_CURRENT makes the latest extras replace those of an earlier intent with the
        // same code.
        val pi = PendingIntent.getActivity(
            this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // "挂断" action — fires ACTION_HANGUP back into THIS service.
        val hangupPi = PendingIntent.getService(
            this, 1,
            Intent(this, MeetingAudioService::class.java).setAction(ACTION_HANGUP),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // A null or blank group name, such as "  ", puts the fixed fallback name in the title
        // instead.
        val title = "🎙 您正在 ${groupName?.ifBlank { null } ?: "微笑群"} 开会"
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText("点击返回会议 · 最小化时音频持续")
            .setColor(Color.parseColor("#F69155"))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(true)
            .setWhen(ActiveMeetingSessionRegistry.startedAtMs.takeIf { it > 0L } ?: System.currentTimeMillis())
            .setUsesChronometer(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(pi)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "挂断", hangupPi)
            .build()
    }
}
