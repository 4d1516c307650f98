/*
 * Runs an Android foreground service that polls an HTTP endpoint every 30 seconds for each
 * registered alert config, and raises a high-priority notification plus a shared-flow event when a
 * condition is met. onCreate creates the notification channels, enters the foreground, marks the
 * service running and then launches the loop; onDestroy cancels all of it. Each pass copies the
 * config list and picks a check by config subtype. A price match removes its config, while a
 * strategy trigger keeps its last status in strategyStatuses. The alerts and running state live in
 * the companion, so collectors read them without binding.
 */
package org.callavia.phoneos.agent

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.callavia.phoneos.R

/**
 * ProAIAgentService — background agent that monitors conditions and fires alerts.
 *
 * Capabilities:
 *   1. Price alerts: monitor token price, notify when target hit
 *   2. Strategy triggers: monitor strategy status, notify on changes
 *   3. Anomaly detection: accepted as a config, check not implemented yet
 *
 * Runs as foreground service with periodic checks (30s interval).
 * On detection: fires an Android notification + emits an AgentAlert via SharedFlow.
 */
class ProAIAgentService : Service() {

    companion object {
        private const val TAG = "ProAIAgent"
        private const val NOTIFICATION_ID = 4701
        private const val CHANNEL_ID = "proai_agent_channel"
        private const val ALERT_CHANNEL_ID = "proai_alert_channel"

        /**
         * With no replay, an emit made while nothing is collecting is dropped. The extra buffer of
         * 20 lets emit return at once until 20 alerts are waiting on slow collectors.
         */
        private val _alerts = MutableSharedFlow<AgentAlert>(extraBufferCapacity = 20)
        val alerts: SharedFlow<AgentAlert> = _alerts.asSharedFlow()

        /**
         * Set true in onCreate after startForeground and false in onDestroy. Because it lives in
         * the companion, its value is shared across service instances.
         */
        private val _isRunning = MutableStateFlow(false)
        val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

        fun start(context: Context) {
            val intent = Intent(context, ProAIAgentService::class.java)
            // A service started this way must call startForeground soon after it starts, which
            // onCreate does before any other work.
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ProAIAgentService::class.java))
        }
    }

    /**
     * Dispatchers.IO suits the blocking reads in readUrl. SupervisorJob keeps a failed fireAlert
     * child from cancelling the monitoring loop.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Changed by addAlert and removeAlert, and by checkPriceAlert when a target is hit.
     */
    private val alertConfigs = mutableListOf<AlertConfig>()

    /** The status each strategy trigger last read, so that a status alerts once, when it changes. */
    private val strategyStatuses = mutableMapOf<String, String>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
        startForeground(NOTIFICATION_ID, buildPersistentNotification())
        _isRunning.value = true
        startMonitoringLoop()
        Log.i(TAG, "ProAI Agent Service started")
    }

    override fun onDestroy() {
        _isRunning.value = false
        // Stops the loop at its current delay or its next isActive check, and cancels any
        // fireAlert coroutine still waiting to emit.
        scope.cancel()
        super.onDestroy()
        Log.i(TAG, "ProAI Agent Service stopped")
    }

    // ── Monitoring Loop ──

    private fun startMonitoringLoop() {
        scope.launch {
            while (isActive) {
                try {
                    checkAlerts()
                } catch (e: Exception) {
                    Log.e(TAG, "Alert check failed: ${e.message}")
                }
                delay(30_000) // 30 seconds
            }
        }
    }

    internal suspend fun checkAlerts() {
        // Iterates over a copy because checkPriceAlert removes configs mid-pass. Looping over the
        // live list would throw ConcurrentModificationException.
        val configs = alertConfigs.toList()
        for (config in configs) {
            when (config) {
                is AlertConfig.PriceAlert -> checkPriceAlert(config)
                is AlertConfig.StrategyTrigger -> checkStrategyTrigger(config)
                is AlertConfig.AnomalyDetection -> checkAnomaly(config)
            }
        }
    }

    /** The body of a GET to [address], with 5 s connect and read timeouts; the connection is closed either way. */
    private fun readUrl(address: String): String {
        val conn = java.net.URL(address).openConnection() as java.net.HttpURLConnection
        // Each request can take up to about 10 s (5 s to connect plus 5 s to read). A pass over
        // three slow configs could therefore add about 30 s before the 30 s delay.
        conn.connectTimeout = 5000; conn.readTimeout = 5000
        return try {
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    private suspend fun checkPriceAlert(config: AlertConfig.PriceAlert) {
        try {
            val response = readUrl("https://api.exchange.example/prozuul/exOrderV3/orderManage/get24HMarket?symbol=${config.symbol}")

            val json = org.json.JSONObject(response)
            // A missing code reads as 0, so the method returns without alerting.
            if (json.optInt("code") != 200 && json.optInt("code") != 1) return
            val data = json.optJSONObject("data") ?: return
            // A missing or non-numeric lastPrice becomes 0.0, which the next line rejects. Without
            // that check, a BELOW target of 1.0 would fire on a broken response.
            val price = data.optDouble("lastPrice", 0.0)
            if (price <= 0) return

            // Both comparisons are inclusive. An ABOVE target of 2.5 hits when the price is
            // exactly 2.5.
            val hit = when (config.direction) {
                AlertConfig.PriceAlert.Direction.ABOVE -> price >= config.targetPrice
                AlertConfig.PriceAlert.Direction.BELOW -> price <= config.targetPrice
            }

            if (hit) {
                fireAlert(AgentAlert(
                    title = "Price Alert: ${config.symbol}",
                    message = "${config.symbol} is now ${"%.6f".format(price)} (target: ${"%.6f".format(config.targetPrice)})",
                    type = AlertType.PRICE_TARGET,
                    symbol = config.symbol,
                    data = mapOf("price" to price, "target" to config.targetPrice)
                ))
                // Price alerts are one-shot. Strategy triggers stay, and fire each time their
                // status changes to error or stopped.
                alertConfigs.remove(config)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Price check for ${config.symbol}: ${e.message}")
        }
    }

    private suspend fun checkStrategyTrigger(config: AlertConfig.StrategyTrigger) {
        try {
            val response = readUrl("https://api.exchange.example/prozuul/exOrderV3/gridTrade/getStrategy?id=${config.strategyId}")

            val data = org.json.JSONObject(response).optJSONObject("data") ?: return
            val status = data.optString("status")
            // put returns the status stored before this read, or null on the first read, so a
            // strategy that is already in error alerts on its first check. The map is keyed by the
            // config id, not by strategyId.
            val previous = strategyStatuses.put(config.id, status)

            // The statuses running, error, error, stopped give two alerts: one at the first error
            // and one at stopped.
            if ((status == "error" || status == "stopped") && status != previous) {
                fireAlert(AgentAlert(
                    title = "Strategy Alert: ${config.strategyName}",
                    message = "Strategy ${config.strategyName} status changed to: $status",
                    type = AlertType.STRATEGY_TRIGGERED,
                    data = mapOf("strategyId" to config.strategyId, "status" to status)
                ))
            }
        } catch (e: Exception) {
            Log.w(TAG, "Strategy check: ${e.message}")
        }
    }

    private suspend fun checkAnomaly(config: AlertConfig.AnomalyDetection) {
        // Anomaly detection is not implemented yet.
    }

    // ── Alert Management ──

    fun addAlert(config: AlertConfig) {
        alertConfigs.add(config)
    }

    fun removeAlert(id: String) {
        alertConfigs.removeAll { it.id == id }
        // Forgets the stored status, so a trigger re-added with the same id alerts again the first
        // time it reads error or stopped.
        strategyStatuses.remove(id)
    }

    internal fun fireAlert(alert: AgentAlert) {
        // Runs in its own coroutine so the check does not wait. The notification is shown only
        // after emit returns, which can take a while once the buffer is full.
        scope.launch {
            _alerts.emit(alert)
            showAlertNotification(alert)
        }
    }

    @SuppressLint("MissingPermission")
    private fun showAlertNotification(alert: AgentAlert) {
        val nm = getSystemService(NotificationManager::class.java)!!
        val notif = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(alert.title)
            .setContentText(alert.message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .build()
        // The notification id is alert.hashCode(), so an alert with an equal hash replaces the
        // earlier notification instead of adding a second one.
        nm.notify(alert.hashCode(), notif)
    }

    // ── Notifications ──

    private fun buildPersistentNotification(): Notification {
        val openIntent = packageManager.getLaunchIntentForPackage(packageName)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent for the persistent
        // notification. FLAG_IMMUTABLE is required on newer Android versions.
        val pi = PendingIntent.getActivity(this, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("ProAI Agent")
            .setContentText("Monitoring markets & strategies")
            .setOngoing(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun createNotificationChannels() {
        // This runs on every onCreate. Creating a channel whose id already exists does not change
        // the importance the user has set for it.
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL_ID, "ProAI Agent", NotificationManager.IMPORTANCE_LOW
        ).apply { description = "Background agent monitoring" })
        nm.createNotificationChannel(NotificationChannel(
            ALERT_CHANNEL_ID, "ProAI Alerts", NotificationManager.IMPORTANCE_HIGH
        ).apply { description = "Price alerts & strategy triggers" })
    }
}
