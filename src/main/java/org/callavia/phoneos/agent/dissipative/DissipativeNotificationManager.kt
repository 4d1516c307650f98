package org.callavia.phoneos.agent.dissipative

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import org.callavia.phoneos.MainActivity
import org.callavia.phoneos.R

/**
 * Manages the persistent foreground notification for the dissipative agent.
 */
class DissipativeNotificationManager(private val context: Context) {

    companion object {
        const val CHANNEL_ID = "dissipative_agent"
        const val NOTIFICATION_ID = 2001
    }

    private val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Creating the channel in init means update() never posts to a missing channel; repeating the
     * call for an existing ID keeps user-changed settings such as importance.
     */
    init {
        createChannel()
    }

    /**
     * Create the notification channel (required on API 26+).
     */
    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Dissipative Agent",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Keeps the autonomous agent node running continuously"
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Build a notification reflecting the current agent state.
     *
     * @param state Current agent state.
     * @return The built notification.
     */
    fun buildNotification(state: AgentState): Notification {
        val openAppIntent = Intent(context, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds;
        // FLAG_IMMUTABLE is mandatory when targeting Android 12 or later.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, openAppIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val statusText = buildStatusText(state)

        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle("Probe Agent — ${state.status}")
            .setContentText(statusText)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(
                NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE
            )
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(statusText)
            )
            .build()
    }

    /**
     * Update the existing notification with new state.
     *
     * @param state Updated agent state.
     */
    fun update(state: AgentState) {
        val notification = buildNotification(state)
        // Posting under the same NOTIFICATION_ID replaces the shown notification in place instead
        // of adding another.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun buildStatusText(state: AgentState): String {
        return buildString {
            append("Active ")
            // Example: overallScore 12.345, 4 txs and 9 events give "Active | PoB: 12.3 | Txs today: 4
            // | Events: 9 | " then lastEvent; format() uses the default locale's decimal
            // separator.
            append("| PoB: ").append("%.1f".format(state.overallScore)).append(" | ")
            append("Txs today: ").append(state.txCount).append(" | ")
            append("Events: ").append(state.eventCount).append(" | ")
            append(state.lastEvent)
        }
    }
}
