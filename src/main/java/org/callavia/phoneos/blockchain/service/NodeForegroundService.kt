/*
 * Runs a long-lived Android service that connects a Web3Repository to an RPC endpoint. It
 * publishes the node's state through StateFlows kept in the companion object, so the UI reads
 * status without binding; onBind returns null. Start and stop arrive as intents. startNode
 * connects on an IO coroutine, then launches a heartbeat loop that refreshes block number and
 * uptime, and a block-number collector that refreshes epoch info. A failed connect or heartbeat
 * hands control to attemptReconnect, which restarts both jobs on success. Every notification
 * update reuses one id, so only the latest text is shown.
 */
package org.callavia.phoneos.blockchain.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import dagger.hilt.android.AndroidEntryPoint
import java.math.BigInteger
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.callavia.phoneos.MainActivity
import org.callavia.phoneos.R
import org.callavia.phoneos.blockchain.data.Web3Repository
import org.callavia.phoneos.blockchain.domain.model.EpochInfo
import org.callavia.phoneos.blockchain.domain.model.NodeStatus
import org.callavia.phoneos.core.Constants

/**
 * Foreground Service that runs the CallaVia node in the background.
 *
 * Keeps the blockchain node alive continuously with:
 * - Foreground notification showing block number + uptime
 * - StateFlow-based status updates accessible to ViewModel/UI
 * - Automatic reconnect on connection loss (up to 5 attempts, 10s intervals)
 * - Heartbeat polling every 30 seconds
 */
@AndroidEntryPoint
class NodeForegroundService : Hilt_NodeForegroundService() {

    companion object {
        const val ACTION_START = "org.callavia.phoneos.action.START_NODE"
        const val ACTION_STOP = "org.callavia.phoneos.action.STOP_NODE"
        const val EXTRA_RPC_URL = "extra_rpc_url"

        private const val MAX_RECONNECT_ATTEMPTS = 5
        private const val RECONNECT_INTERVAL_MS = 10_000L
        private const val HEARTBEAT_INTERVAL_MS = 30_000L

        /**
         * Initial status before any start is not connected, not running, block zero. Being in the
         * companion object, the flow outlives each service instance and keeps its last value after
         * the service is destroyed.
         */
        private val _nodeStatus = MutableStateFlow(
            NodeStatus(
                false,
                false,
                BigInteger.ZERO,
                0,
                8004L,
                "https://rpc.example/chain/rydberg-rpc",
                0L,
                0L,
            )
        )

        /** Current node status, readable from the UI layer. */
        val nodeStatus: StateFlow<NodeStatus> = _nodeStatus.asStateFlow()

        /**
         * Null until the first successful epoch fetch in startBlockPolling; stopNode does not
         * reset it, so the last epoch stays visible after a stop.
         */
        private val _epochInfo = MutableStateFlow<EpochInfo?>(null)

        /** Current epoch info. */
        val epochInfo: StateFlow<EpochInfo?> = _epochInfo.asStateFlow()
    }

    @Inject
    lateinit var web3Repository: Web3Repository

    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling its siblings; the
     * scope itself is cancelled only in onDestroy.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var heartbeatJob: Job? = null
    private var blockPollingJob: Job? = null
    /**
     * Counts consecutive failed connects; startNode and each successful heartbeat reset it, so the
     * attempt limit applies per outage rather than per service lifetime.
     */
    private var reconnectAttempts = 0
    private var startTimeMs = 0L
    /**
     * Last URL actually used; startNode's coroutine writes it, and both the heartbeat's reconnect
     * and createNodeStatus read it.
     */
    private var rpcUrl = "https://rpc.example/chain/rydberg-rpc"

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val rpcUrl = intent.getStringExtra(EXTRA_RPC_URL)
                startNode(rpcUrl)
            }
            ACTION_STOP -> {
                stopNode()
            }
        }
        // START_STICKY lets the system recreate the service after it is killed. A recreated
        // service may receive a null intent, whose action matches neither branch, so nothing
        // starts until a new ACTION_START arrives.
        return START_STICKY
    }

    private fun startNode(rpcUrl: String?) {
        startTimeMs = System.currentTimeMillis()
        reconnectAttempts = 0

        val notification = createNotification("Connecting to CallaVia network...")
        // The id is reused by updateNotification, so every update replaces this notification
        // instead of adding a new one.
        startForeground(Constants.NODE_SERVICE_NOTIFICATION_ID, notification)

        serviceScope.launch {
            // A missing extra falls back to the same default endpoint the companion status starts
            // with.
            val url = rpcUrl ?: "https://rpc.example/chain/rydberg-rpc"
            this@NodeForegroundService.rpcUrl = url
            // Running but not yet connected: the UI shows the node as connecting until the first connect.
            _nodeStatus.value = createNodeStatus(isConnected = false, isRunning = true)
            val connected = web3Repository.connect(url)

            if (connected) {
                updateNotification("Node active - Connected to Rydberg Testnet")
                _nodeStatus.value = createNodeStatus(isConnected = true, isRunning = true)
                startHeartbeat()
                startBlockPolling()
            } else {
                updateNotification("Failed to connect - Retrying...")
                // attemptReconnect suspends, so this coroutine waits through every retry delay
                // before it finishes.
                attemptReconnect(url)
            }
        }
    }

    private fun stopNode() {
        heartbeatJob?.cancel()
        blockPollingJob?.cancel()
        web3Repository.disconnect()
        _nodeStatus.value = createNodeStatus(
            isConnected = false,
            isRunning = false,
        )
        // Removes the notification before stopSelf, which leads to onDestroy and cancellation of
        // the scope.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Heartbeat that polls block number and updates StateFlow + notification every 30s.
     * If connection is lost, triggers automatic reconnect.
     */
    private fun startHeartbeat() {
        // Cancelling first means a restart from attemptReconnect replaces the old loop rather than
        // adding a second one.
        heartbeatJob?.cancel()
        heartbeatJob = serviceScope.launch {
            while (isActive) {
                try {
                    val blockNumber = web3Repository.getBlockNumber()
                    // Uptime is counted from the last startNode in whole seconds; for example,
                    // 3,725,000 ms elapsed gives 3725.
                    val uptime = (System.currentTimeMillis() - startTimeMs) / 1000

                    _nodeStatus.value = createNodeStatus(
                        isConnected = true,
                        isRunning = true,
                        blockNumber = blockNumber,
                        uptimeSeconds = uptime,
                    )

                    val uptimeStr = formatUptime(uptime)
                    updateNotification("Block #$blockNumber | Uptime: $uptimeStr")
                    reconnectAttempts = 0
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the job on stop or restart ends the loop instead
                    // of being treated as a lost connection.
                    throw e
                } catch (e: Exception) {
                    // copy keeps the last block number and uptime visible while marking the node
                    // disconnected.
                    _nodeStatus.value = _nodeStatus.value.copy(
                        isConnected = false,
                        lastHeartbeat = System.currentTimeMillis(),
                    )
                    updateNotification("Connection lost - Attempting to reconnect...")
                    attemptReconnect(rpcUrl)
                    // The loop ends here because a successful attemptReconnect launches a fresh
                    // heartbeat, and this one must not keep polling.
                    return@launch
                }

                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    /**
     * Observe new block numbers and update epoch info.
     */
    private fun startBlockPolling() {
        blockPollingJob?.cancel()
        blockPollingJob = serviceScope.launch {
            // collect suspends for as long as the flow emits. The block number only acts as a
            // trigger, and the epoch is fetched anew on each emission.
            web3Repository.observeBlockNumbers().collect { blockNumber ->
                try {
                    val epoch = web3Repository.getCurrentEpoch()
                    _epochInfo.value = epoch
                } catch (_: Exception) {
                    // Single epoch fetch failure is non-fatal
                }
            }
        }
    }

    /**
     * Attempt to reconnect up to [MAX_RECONNECT_ATTEMPTS] times with
     * [RECONNECT_INTERVAL_MS] between attempts.
     */
    private suspend fun attemptReconnect(rpcUrl: String) {
        // Handles a call made after the budget is spent. Status becomes not running, but the
        // service and its notification stay up.
        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            updateNotification("Failed to connect after $MAX_RECONNECT_ATTEMPTS attempts")
            _nodeStatus.value = createNodeStatus(isConnected = false, isRunning = false)
            return
        }

        reconnectAttempts++
        delay(RECONNECT_INTERVAL_MS)

        val connected = web3Repository.connect(rpcUrl)
        if (connected) {
            updateNotification("Reconnected to Rydberg Testnet")
            _nodeStatus.value = createNodeStatus(isConnected = true, isRunning = true)
            startHeartbeat()
            startBlockPolling()
        } else {
            updateNotification("Reconnecting... (attempt $reconnectAttempts/$MAX_RECONNECT_ATTEMPTS)")
            // Recurses for the next try, at most MAX_RECONNECT_ATTEMPTS deep. For example, five
            // failures take five 10 s waits, about 50 s, and then end in the else branch.
            if (reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
                attemptReconnect(rpcUrl)
            } else {
                updateNotification("Failed to connect after $MAX_RECONNECT_ATTEMPTS attempts")
                _nodeStatus.value = createNodeStatus(isConnected = false, isRunning = false)
            }
        }
    }

    private fun createNotification(content: String): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT makes each rebuild reuse and update the same
        // PendingIntent, which opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Posts to the "node_service" channel. Ongoing and silent flags keep the frequent
        // heartbeat updates non-dismissible and quiet.
        return NotificationCompat.Builder(this, "node_service")
            .setContentTitle("CallaVia Node")
            .setContentText(content)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    private fun updateNotification(content: String) {
        val notification = createNotification(content)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // notify with the foreground id replaces the existing notification in place.
        notificationManager.notify(Constants.NODE_SERVICE_NOTIFICATION_ID, notification)
    }

    /**
     * Each status built here has block zero and uptime zero unless they are passed in, takes the
     * current rpcUrl, and stamps lastHeartbeat with the current time; the fourth and fifth fields
     * are fixed.
     */
    private fun createNodeStatus(
        isConnected: Boolean,
        isRunning: Boolean,
        blockNumber: BigInteger = BigInteger.ZERO,
        uptimeSeconds: Long = 0,
    ): NodeStatus = NodeStatus(
        isConnected,
        isRunning,
        blockNumber,
        0,
        8004L,
        rpcUrl,
        uptimeSeconds,
        System.currentTimeMillis(),
    )

    /**
     * Hours are not wrapped at 24; for example, 90061 s gives 25:01:01.
     */
    private fun formatUptime(seconds: Long): String {
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        return "%02d:%02d:%02d".format(h, m, s)
    }

    override fun onDestroy() {
        // Cancelling the scope stops every coroutine this instance launched, including a reconnect
        // waiting in its delay.
        serviceScope.cancel()
        web3Repository.disconnect()
        super.onDestroy()
    }
}
