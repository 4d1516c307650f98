package org.callavia.phoneos.agent.dissipative

import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import dagger.hilt.android.AndroidEntryPoint
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import org.callavia.phoneos.blockchain.data.Web3Repository
import org.callavia.phoneos.dapp.AutoTradeService
import org.callavia.phoneos.defi.ProSwapClient
import org.callavia.phoneos.protocol.erc8004.AgentDiscoveryProtocol
import org.callavia.phoneos.protocol.x402.PaymentChannel
import org.callavia.phoneos.social.AgentProtocol
import org.callavia.phoneos.social.AgentRole
import org.callavia.phoneos.social.P2PChatService
import org.callavia.phoneos.wallet.TransactionSigner
import org.callavia.phoneos.wallet.WalletManager
import org.web3j.crypto.Hash
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.DefaultBlockParameter
import org.web3j.protocol.core.methods.request.EthFilter

/**
 * Dissipative Engine — background agent service.
 *
 * While started it runs several parallel loops:
 *
 *   1. ChainEventListener — polls new blocks for agent registrations,
 *      incoming token transfers and PoB score updates.
 *
 *   2. BehaviorEmitter — emits heartbeat transactions at the configured
 *      interval to keep the PoB score ticking.
 *
 *   3. OpportunityScanner — polls the ElizaOS API, scans ProSwap pools for
 *      arbitrage windows and runs AutoTradeService when enabled.
 *
 *   4. P2PMessageListener — collects incoming P2P messages from peers.
 *
 * Transactions are skipped once the daily gas budget from DissipativeConfig
 * is used up.
 */
@AndroidEntryPoint
class DissipativeEngine : Hilt_DissipativeEngine() {

    companion object {
        private const val TAG = "DissipativeEngine"

        /** Action intents for the started/stopping service. */
        const val ACTION_START = "org.callavia.phoneos.action.START_DISSIPATIVE"
        const val ACTION_STOP  = "org.callavia.phoneos.action.STOP_DISSIPATIVE"

        // ── Scheduling constants ─────────────────────────────────────────
        private const val OPPORTUNITY_SCAN_INTERVAL_MS = 30_000L

        // ── P2P ───────────────────────────────────────────────────────────
        /** Default group channel for Probe agent mesh. */
        const val P2P_GROUP = "probe-community"

        // ── Public state (observable by UI, e.g. for a dashboard) ────────
        private val _state = MutableStateFlow(AgentState())
        /**
         * The state lives in the companion, so it is shared across service instances and outlives
         * a single instance within the process.
         */
        val state: StateFlow<AgentState> = _state.asStateFlow()

        // ── Helpers ──────────────────────────────────────────────────────
        /** Convenience start helper. */
        fun start(context: Context) {
            val intent = Intent(context, DissipativeEngine::class.java).apply { action = ACTION_START }
            // A service started this way must call startForeground shortly afterwards. startEngine
            // does this before any network work.
            context.startForegroundService(intent)
        }

        /** Convenience stop helper. */
        fun stop(context: Context) {
            val intent = Intent(context, DissipativeEngine::class.java).apply { action = ACTION_STOP }
            // Stop goes through startService because a foreground-service start would oblige the
            // service to enter the foreground first.
            context.startService(intent)
        }
    }

    // ── Dependencies ──────────────────────────────────────────────────────

    @Inject lateinit var web3Repository: Web3Repository
    @Inject lateinit var walletManager: WalletManager
    @Inject lateinit var transactionSigner: TransactionSigner
    @Inject lateinit var agentDiscoveryProtocol: AgentDiscoveryProtocol
    @Inject lateinit var paymentChannel: PaymentChannel
    @Inject lateinit var proSwapClient: ProSwapClient
    @Inject lateinit var autoTradeService: AutoTradeService

    private lateinit var config: DissipativeConfig
    private lateinit var notificationManager: DissipativeNotificationManager

    /**
     * SupervisorJob keeps one failed top-level launch from cancelling the whole scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var chainListenerJob: Job? = null
    private var behaviorEmitterJob: Job? = null
    private var opportunityScannerJob: Job? = null
    private var dailyResetJob: Job? = null
    private var p2pListenerJob: Job? = null
    private var engineJob: Job? = null

    // Daily counters, reset at midnight.
    private val txsToday        = AtomicInteger(0)
    private val eventsProcessed = AtomicInteger(0)
    private val gasUsedTodayGwei = AtomicLong(0L)

    // Chain listener state: block watermarks.
    private var lastKnownBlock = BigInteger.ZERO

    // Per-instance state; mirrored to the public flow in updateState.
    private val _agentState = MutableStateFlow(AgentState())

    // ── Lifecycle ─────────────────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        config = DissipativeConfig(this)
        notificationManager = DissipativeNotificationManager(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startEngine()
            ACTION_STOP  -> stopEngine()
        }
        // On a sticky restart the system may pass a null intent. A null action matches neither
        // branch, so the loops are not started again without a new ACTION_START.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cancelling the scope also ends the loops and the one-shot ERC-8004 registration.
        serviceScope.cancel()
        super.onDestroy()
    }

    // ── Engine start/stop ────────────────────────────────────────────────

    private fun startEngine() {
        val initial = notificationManager.buildNotification(AgentState(status = "Starting"))
        // startForeground comes before the coroutine so it happens synchronously inside
        // onStartCommand.
        startForeground(DissipativeNotificationManager.NOTIFICATION_ID, initial)
        if (engineJob?.isActive == true) return

        engineJob = serviceScope.launch {
            // Connect to the Rydberg chain RPC.
            web3Repository.connect("https://chain-rpc.example/chain/rydberg-rpc")

            // A DEFAULT-role local agent is registered only if none exists yet, before the loops
            // start. After that, heartbeats can broadcast status and ERC-8004 registration picks up
            // its name and role.
            walletManager.getWalletAddress()?.let { nodeId ->
                if (AgentProtocol.localAgent == null) AgentProtocol.registerLocalAgent(nodeId, AgentRole.DEFAULT)
            }

            // Status becomes "Active" only after connect returns.
            updateState { it.copy(status = "Active") }

            // Launch the background loops.
            chainListenerJob = launch { chainEventListenerLoop() }
            behaviorEmitterJob = launch { behaviorEmitterLoop() }
            opportunityScannerJob = launch { opportunityScannerLoop() }
            dailyResetJob = launch { dailyCounterResetLoop() }
            p2pListenerJob = launch { p2pMessageListenerLoop() }

            // Register on-chain agent identity (ERC-8004).
            launch { registerErc8004() }
        }
    }

    private fun stopEngine() {
        // Each job is cancelled separately, so dailyCounterResetLoop and the P2P collector stop
        // along with the scanning loops.
        chainListenerJob?.cancel()
        behaviorEmitterJob?.cancel()
        opportunityScannerJob?.cancel()
        dailyResetJob?.cancel()
        p2pListenerJob?.cancel()
        engineJob?.cancel()
        // The P2P connection opened in p2pMessageListenerLoop is closed here. Cancelling the job
        // alone does not disconnect.
        org.callavia.phoneos.social.P2PChatService.disconnect()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    // ═════════════════════════════════════════════════════════════════════
    //  Loop A: ChainEventListener
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Polls for new blocks every [DissipativeConfig.chainPollIntervalMs].
     *
     * Processed events:
     *   - New agent registrations (agent registry contract logs)
     *   - Incoming token transfers
     *   - PoB score changes (score contract logs)
     */
    private suspend fun chainEventListenerLoop() {
        Log.d(TAG, "ChainEventListener started")

        while (coroutineContext.isActive) {
            try {
                val web3 = buildWeb3()
                val latestBlockResp = web3.ethBlockNumber().send()
                val latestBlock = latestBlockResp.blockNumber

                // First run: start from latest - 1 to catch recent events.
                if (lastKnownBlock == BigInteger.ZERO) {
                    lastKnownBlock = latestBlock.subtract(BigInteger.ONE)
                }

                if (latestBlock > lastKnownBlock) {
                    val fromBlock = lastKnownBlock + BigInteger.ONE
                    processNewBlocks(web3, fromBlock, latestBlock)
                    // Each scan in processNewBlocks catches its own errors. The range therefore
                    // counts as done once the call returns, whether or not every scan succeeded.
                    lastKnownBlock = latestBlock
                }
            } catch (e: Exception) {
                Log.w(TAG, "ChainEventListener error: ${e.message}")
                // Non-fatal — keep loop alive.
            }

            // The delay sits outside the try, so a failing RPC is retried only after a full poll
            // interval.
            delay(config.chainPollIntervalMs)
        }
    }

    private suspend fun processNewBlocks(
        web3: Web3j,
        fromBlock: BigInteger,
        toBlock: BigInteger
    ) {
        // Query logs for each known contract using the full block range.
        val topicHash = { eventSig: String ->
            "0x" + eventSig.keccakTopic()
        }

        // 1. AgentRegistry — AgentRegistered events.
        try {
            val filter = EthFilter(
                DefaultBlockParameter.valueOf(fromBlock),
                DefaultBlockParameter.valueOf(toBlock),
                "0x2c3847C1cfB29C4440e1F3C65412e5F15fB108f6"
            ).apply {
                addSingleTopic(topicHash("AgentRegistered(address,string)"))
            }
            val logResp = web3.ethGetLogs(filter).send()
            val logs = logResp.logs
            if (logs.isNotEmpty()) {
                eventsProcessed.addAndGet(logs.size)
                Log.d(TAG, "New agent registrations: ${logs.size}")
                updateState { it.copy(eventCount = eventsProcessed.get(), lastEvent = "New agents: ${logs.size}") }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Agent registration scan error: ${e.message}")
        }

        // 2. Token transfers — incoming transfers to our wallet.
        try {
            // This return leaves processNewBlocks entirely, so without a wallet address the
            // ScoreUpdated scan below does not run either.
            val ourAddress = walletManager.getWalletAddress() ?: return
            // Indexed address topics are 32 bytes, so the 20-byte address is left-padded with
            // zeros. For example, 40 hex digits get 24 leading zeros to make 64.
            val addressPadded = "0x" + ourAddress.removePrefix("0x").padStart(64, '0')
            val filter = EthFilter(
                DefaultBlockParameter.valueOf(fromBlock),
                DefaultBlockParameter.valueOf(toBlock),
                emptyList()
            ).apply {
                addSingleTopic(topicHash("Transfer(address,address,uint256)"))
                // Topic positions are fixed: topic0 is the event signature, topic1 the indexed
                // "from", topic2 the indexed "to". The null keeps topic1 open so that our address
                // lands in the "to" slot.
                addSingleTopic(null) // any "from"
                addSingleTopic(addressPadded) // our address as "to"
            }
            val logResp = web3.ethGetLogs(filter).send()
            val logs = logResp.logs
            if (logs.isNotEmpty()) {
                eventsProcessed.addAndGet(logs.size)
                Log.d(TAG, "Incoming token transfers: ${logs.size}")
                updateState { it.copy(eventCount = eventsProcessed.get(), lastEvent = "Received ${logs.size} transfer(s)") }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Transfer scan error: ${e.message}")
        }

        // 3. PoB Score — ScoreUpdated events from the score contract.
        try {
            val filter = EthFilter(
                DefaultBlockParameter.valueOf(fromBlock),
                DefaultBlockParameter.valueOf(toBlock),
                "0x4d9d2C2c0d3e8aD901F13794e0C7b6c7cE0B8E5a"
            ).apply {
                addSingleTopic(topicHash("ScoreUpdated(address,uint256)"))
            }
            val logResp = web3.ethGetLogs(filter).send()
            val logs = logResp.logs
            if (logs.isNotEmpty()) {
                Log.d(TAG, "PoB score update events: ${logs.size}")
                eventsProcessed.addAndGet(logs.size)
                // The score is fetched fresh rather than decoded from the logs. Any number of
                // ScoreUpdated events leads to a single refresh.
                refreshPoBScore()
            }
        } catch (e: Exception) {
            Log.w(TAG, "PoB score scan error: ${e.message}")
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  Loop B: BehaviorEmitter — Periodic on-chain heartbeats
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Emits a heartbeat transaction every [DissipativeConfig.heartbeatIntervalMinutes].
     *
     * Budget-aware: skips the tx if today's gas budget is exhausted.
     */
    private suspend fun behaviorEmitterLoop() {
        Log.d(TAG, "BehaviorEmitter started (interval=${config.heartbeatIntervalMinutes}min)")

        // Wait one interval before the first heartbeat.
        if (!coroutineContext.isActive) return
        // The first heartbeat waits one full interval after start.
        delay(config.heartbeatIntervalMs)

        while (true) {
            // The check uses gas spent before this transaction. The day's total can end above
            // maxGasPerDayGwei by up to one transaction's estimate.
            if (!canSpendGas()) {
                Log.d(TAG, "BehaviorEmitter: daily gas budget exhausted, skipping")
            } else {
                try {
                    emitHeartbeat()
                } catch (e: Exception) {
                    Log.w(TAG, "Heartbeat error: ${e.message}")
                }
            }
            // A cancelled delay throws anyway. This check also ends the loop when cancellation
            // arrives during emitHeartbeat.
            if (!coroutineContext.isActive) break
            delay(config.heartbeatIntervalMs)
        }
    }

    /** Builds, signs, and broadcasts a heartbeat transaction. */
    private suspend fun emitHeartbeat() {
        val credentials = walletManager.getCredentials() ?: run {
            Log.w(TAG, "No wallet credentials — cannot emit heartbeat")
            return
        }

        val web3 = buildWeb3()
        val result = transactionSigner.emitHeartbeat(web3, credentials)

        if (result.status == TransactionSigner.TxStatus.PENDING) {
            // Gas is counted from the estimate, and only when the status is PENDING. Failed sends
            // leave the budget and tx count unchanged.
            gasUsedTodayGwei.addAndGet(result.gasEstimateGwei)
            txsToday.incrementAndGet()
            Log.d(TAG, "Heartbeat tx: ${result.hash}")
            updateState { it.copy(txCount = txsToday.get(), lastEvent = "Heartbeat ✓") }
            // Refresh local PoB score after emitting heartbeat.
            refreshPoBScore()

            // Broadcast P2P agent heartbeat so peers know we're alive.
            val localAgent = org.callavia.phoneos.social.AgentProtocol.localAgent
            if (localAgent != null) {
                val nodeId = credentials.address
                org.callavia.phoneos.social.P2PChatService.broadcastAgentStatus(
                    nodeId,
                    localAgent.role,
                    localAgent.name,
                    localAgent.reputation
                )
                Log.d(TAG, "P2P heartbeat broadcast sent")
            }
        } else {
            Log.w(TAG, "Heartbeat tx failed")
        }
    }

    /** Emits a PoB validation transaction. */
    private suspend fun emitPoBValidation() {
        // The budget is checked here as well as in callers, so this method can be called on its
        // own.
        if (!canSpendGas()) return

        val credentials = walletManager.getCredentials() ?: run {
            Log.w(TAG, "No wallet credentials — cannot emit PoB validation")
            return
        }

        val web3 = buildWeb3()
        val result = transactionSigner.emitPoBValidation(web3, credentials)

        if (result.status == TransactionSigner.TxStatus.PENDING) {
            gasUsedTodayGwei.addAndGet(result.gasEstimateGwei)
            txsToday.incrementAndGet()
            Log.d(TAG, "PoB validation tx: ${result.hash}")
            updateState { it.copy(txCount = txsToday.get(), lastEvent = "PoB validated ✓") }
        } else {
            Log.w(TAG, "PoB validation tx failed")
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  Loop C: OpportunityScanner
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Polls for new opportunities every [OPPORTUNITY_SCAN_INTERVAL_MS] ms.
     *
     * Modes:
     *   1. ElizaOS API: /api/agents
     *   2. ProSwap: scan pools for arb windows
     *   3. AutoTradeService: scan and execute, when enabled
     *   4. P2P agent mesh: report discovered agents
     */
    private suspend fun opportunityScannerLoop() {
        Log.d(TAG, "OpportunityScanner started")

        while (coroutineContext.isActive) {
            // 1. Poll ElizaOS API for Probe agent commands.
            try {
                scanElizaOsTasks()
            } catch (e: Exception) {
                Log.w(TAG, "ElizaOS scan error: ${e.message}")
            }

            // 2. ProSwap arbitrage scan (if level >= 1 and contract is deployed).
            if (config.riskLevel >= 1 && proSwapClient.routerAddress.isNotBlank()) {
                try {
                    val web3 = buildWeb3()
                    // 10^16 wei is 0.01 ETH at 18 decimals.
                    val requestedInput = BigInteger.valueOf(10_000_000_000_000_000L) // 0.01 ETH
                    // Empty token list.
                    val arbs = proSwapClient.scanArbitrageOpportunities(web3, emptyList(), requestedInput)
                    if (arbs.isNotEmpty()) {
                        // The first entry is the one reported. Nothing else from the list is used.
                        val best = arbs.first()
                        Log.d(TAG, "ProSwap arb: ${best.profitBps}bps on ${best.tokenA.takeLast(6)}-${best.tokenB.takeLast(6)}")
                        updateState { it.copy(lastEvent = "Arb: ${best.profitBps}bps ✓") }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "ProSwap scan error: ${e.message}")
                }
            }

            // 2b. AutoTradeService — scan + execute profitable arb.
            if (config.autoTradeEnabled && config.riskLevel >= 1 && canSpendGas()) {
                try {
                    val web3 = buildWeb3()
                    val result = autoTradeService.scanAndExecute(web3)
                    when (result.outcome) {
                        AutoTradeService.TradeOutcome.EXECUTED -> {
                            gasUsedTodayGwei.addAndGet(result.gasEstimateGwei)
                            txsToday.incrementAndGet()
                            Log.d(TAG, "AutoTrade executed: ${result.txHash}")
                            updateState { it.copy(txCount = txsToday.get(), lastEvent = "Trade ✓") }
                        }
                        AutoTradeService.TradeOutcome.FAILED -> {
                            Log.w(TAG, "AutoTrade failed: ${result.message}")
                        }
                        AutoTradeService.TradeOutcome.SKIPPED -> {
                            Log.d(TAG, "AutoTrade skipped: ${result.message}")
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "AutoTrade error: ${e.message}")
                }
            }

            // 3. P2P agent mesh — discover nearby agents.
            val discovered = org.callavia.phoneos.social.AgentProtocol.discoveredAgentList
            if (discovered.isNotEmpty()) {
                Log.d(TAG, "P2P agent mesh: ${discovered.size} peers discovered")
                updateState { it.copy(lastEvent = "Mesh: ${discovered.size} agents") }
            }

            delay(OPPORTUNITY_SCAN_INTERVAL_MS)
        }
    }

    /** Polls the ElizaOS REST API (no on-chain cost). */
    private suspend fun scanElizaOsTasks() {
        withContext(Dispatchers.IO) {
            // Without a wallet address the HTTP poll is skipped. The address itself is not sent.
            walletManager.getWalletAddress() ?: return@withContext
            val url = URL("${config.elizaOsUrl}/api/agents")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 5_000
            conn.readTimeout = 5_000
            conn.setRequestProperty("Accept", "application/json")

            try {
                // Non-200 responses are dropped without a log entry.
                if (conn.responseCode == 200) {
                    val body = conn.inputStream.bufferedReader().readText()
                    // Validates that the body is a JSON object.
                    JSONObject(body)
                    Log.d(TAG, "ElizaOS response: ${body.take(200)}")
                    eventsProcessed.incrementAndGet()
                    updateState { it.copy(eventCount = eventsProcessed.get(), lastEvent = "ElizaOS polled ✓") }
                }
            } catch (e: Exception) {
                Log.w(TAG, "ElizaOS HTTP error: ${e.message}")
            } finally {
                // The connection is released on every path, including parse errors.
                conn.disconnect()
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  Loop E: P2PMessageListener — INCOMING P2P messages from peers
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Listens for INCOMING P2P messages via [P2PChatService.messages].
     *
     * Also joins a gossip group channel so we can receive group broadcasts.
     */
    private suspend fun p2pMessageListenerLoop() {
        Log.d(TAG, "P2PMessageListener started")

        // Connect and join the community group.
        val nodeId = walletManager.getWalletAddress() ?: run {
            Log.w(TAG, "P2PMessageListener: no wallet address, aborting")
            return
        }
        P2PChatService.connect(nodeId)
        P2PChatService.joinGroup(P2P_GROUP)

        // Collect inbound messages.
        P2PChatService.messages.collect { msg ->
            val (isAgent, agentName, agentRole) = org.callavia.phoneos.social.AgentProtocol.augmentMessage(msg.sender)
            eventsProcessed.incrementAndGet()
            // Messages from unknown senders are labelled by the last 8 characters of the sender.
            val label = if (isAgent) "$agentName(${agentRole?.label ?: "?"})" else msg.sender.takeLast(8)
            Log.d(TAG, "P2P msg from $label: ${msg.text.take(80)}")
            updateState { it.copy(
                eventCount = eventsProcessed.get(),
                lastEvent = "P2P: $label"
            ) }
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  Loop F: ERC-8004 Agent Registration
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Registers this node as an agent on the supported chains via
     * AgentDiscoveryProtocol (ERC-8004). Runs once on engine startup.
     */
    private suspend fun registerErc8004() {
        val credentials = walletManager.getCredentials() ?: run {
            Log.w(TAG, "ERC-8004 registration: no credentials")
            return
        }
        val localAgent = AgentProtocol.localAgent
        // Without a local agent, the defaults "ProbeAgent" and "DEFAULT" are registered.
        val name = localAgent?.name ?: "ProbeAgent"
        val role = localAgent?.role?.name ?: "DEFAULT"
        // The version field is fixed, independent of the agent's state.
        val metadata = "{\"name\":\"$name\",\"role\":\"$role\",\"version\":\"3.0\"}"

        Log.d(TAG, "ERC-8004: registering on all chains")
        try {
            val results = agentDiscoveryProtocol.registerSelfOnChains(
                credentials, metadata, transactionSigner
            )
            Log.d(TAG, "ERC-8004: registered on ${results.size} chains: ${results.keys}")
            updateState { it.copy(lastEvent = "ERC-8004 ✓ ${results.size} chains") }
        } catch (e: Exception) {
            Log.w(TAG, "ERC-8004 registration error: ${e.message}")
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  Helpers
    // ═════════════════════════════════════════════════════════════════════

    private suspend fun refreshPoBScore() {
        try {
            val ourAddress = walletManager.getWalletAddress() ?: return
            val score = web3Repository.getPoBScore(ourAddress)
            updateState { it.copy(overallScore = score.overallScore) }
        } catch (e: Exception) {
            Log.w(TAG, "PoB score refresh error: ${e.message}")
        }
    }

    private fun canSpendGas(): Boolean {
        val spent = gasUsedTodayGwei.get()
        // The comparison is strict, so a budget of 0 blocks every transaction.
        return spent < config.maxGasPerDayGwei
    }

    private fun buildWeb3(): Web3j {
        // A new client is built on every call. Loops do not share connection state.
        return Web3j.build(org.web3j.protocol.http.HttpService("https://chain-rpc.example/chain/rydberg-rpc"))
    }

    /**
     * Every change goes to the per-instance flow, the shared companion flow and the foreground
     * notification.
     */
    private fun updateState(transform: (AgentState) -> AgentState) {
        synchronized(_agentState) {
            val newState = transform(_agentState.value)
            _agentState.value = newState
            // Also propagate to the public static flow.
            _state.value = newState
            notificationManager.update(newState)
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  Daily counter reset (midnight)
    // ═════════════════════════════════════════════════════════════════════

    private suspend fun dailyCounterResetLoop() {
        while (coroutineContext.isActive) {
            // Calendar uses the device's default time zone, so the reset happens at local
            // midnight. For example, at 23:30 the delay is 1,800,000 ms. Adding a day and then
            // zeroing the time always gives a moment after now, so the delay is positive.
            val millisUntilMidnight = run {
                val now = System.currentTimeMillis()
                val midnight = java.util.Calendar.getInstance().apply {
                    add(java.util.Calendar.DAY_OF_MONTH, 1)
                    set(java.util.Calendar.HOUR_OF_DAY, 0)
                    set(java.util.Calendar.MINUTE, 0)
                    set(java.util.Calendar.SECOND, 0)
                    set(java.util.Calendar.MILLISECOND, 0)
                }.timeInMillis
                midnight - now
            }
            delay(millisUntilMidnight)
            // eventsProcessed is reset along with the budget counters, so the dashboard event
            // count is per day.
            txsToday.set(0)
            gasUsedTodayGwei.set(0)
            eventsProcessed.set(0)
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    /** Keccak-256 event topic. */
    private fun String.keccakTopic(): String {
        // Hash.sha3String is Keccak-256 over the UTF-8 bytes of the canonical signature, returned
        // with a "0x" prefix. Spaces or parameter names in the signature would give a different
        // topic.
        return Hash.sha3String(this).removePrefix("0x")
    }
}
