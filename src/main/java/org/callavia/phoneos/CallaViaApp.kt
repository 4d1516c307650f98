/*
 * Sets up the application process: installs crash reporting, registers four notification channels,
 * and starts background jobs on an IO-dispatched supervisor scope, where one job failing does not
 * cancel its siblings. The jobs start at staggered times: the ID check at once, wallet warm-up at
 * 1s, token refresh at 1.5s, WalletConnect init at 2s and legacy migration at 3s. A process-wide
 * lifecycle observer ties the wallet lock state to foreground and background transitions.
 * WorkManager gets its worker factory through Configuration.Provider, so workers can receive
 * injected dependencies.
 */
package org.callavia.phoneos

import android.app.NotificationChannel
import android.app.NotificationManager
import android.util.Log
import androidx.hilt.work.HiltWorkerFactory
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.callavia.phoneos.core.CrashReporter
import org.callavia.phoneos.dapp.walletconnect.WalletConnectManager
import org.callavia.phoneos.exchange.repository.ExchangeRepository
import org.callavia.phoneos.social.meeting.LiveKitPrewarmer
import org.callavia.phoneos.wallet.WalletManager
import org.callavia.phoneos.wallet.data.WalletRepository
import org.callavia.phoneos.wallet.lock.WalletLockState
import org.callavia.phoneos.wallet.tokenregistry.TokenRegistry

/**
 * CallaVia 应用入口
 *
 * 创建通知渠道（节点服务/交易提醒/奖励/Agent 任务）
 */
@HiltAndroidApp
class CallaViaApp : Hilt_CallaViaApp(), Configuration.Provider {

    /**
     * Used only by workManagerConfiguration, so that WorkManager builds workers through Hilt
     * instead of by reflection.
     */
    @Inject lateinit var workerFactory: HiltWorkerFactory
    @Inject lateinit var walletManager: WalletManager
    @Inject lateinit var walletRepository: WalletRepository
    @Inject lateinit var walletLockState: WalletLockState
    @Inject lateinit var walletConnectManager: org.callavia.phoneos.dapp.walletconnect.WalletConnectManager
    @Inject lateinit var tokenRegistry: org.callavia.phoneos.wallet.tokenregistry.TokenRegistry
    @Inject lateinit var exchangeRepository: ExchangeRepository

    // CoroutineScope with SupervisorJob for background work
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Called where the process is emulated (Robolectric, this app's host here): the start-up work ends with the app.
    override fun onTerminate() {
        // Cancelling the scope also drops any launched job still sleeping in its delay, so that
        // job never reaches its work.
        appScope.cancel()
        super.onTerminate()
    }

    override fun onCreate() {
        // Must stay first, because the generated Hilt base class injects the lateinit fields
        // during this call; reading any of them earlier throws
        // UninitializedPropertyAccessException.
        super.onCreate()

        // 全局崩溃上报
        CrashReporter.install(this)
        // 检查上次是否有未处理的崩溃
        CrashReporter.checkPreviousCrash(this)

        // Runs synchronously before any delayed job starts, so the channels exist before anything
        // later in start-up posts a notification.
        createNotificationChannels()

        // LiveKit 预热
        LiveKitPrewarmer.warmup(this)

        // WalletConnect 初始化 — delay 2s
        appScope.launch {
            // This job has no try/catch, unlike the ID check and migration jobs; the SupervisorJob
            // keeps a failure here from cancelling the other jobs.
            kotlinx.coroutines.delay(2000)
            walletConnectManager.init(this@CallaViaApp)
        }

        // WalletManager warm-up — delay 1s
        appScope.launch {
            kotlinx.coroutines.delay(1000)
            walletManager.warmUp()
        }

        // TokenRegistry 启动 refresh — delay 1500ms
        appScope.launch {
            kotlinx.coroutines.delay(1500)
            tokenRegistry.refresh()
        }

        // 启动时校验 ID 一致性；用 application-scope 不阻塞 UI 线程。
        appScope.launch {
            // Runs without a delay, making it the first of the background jobs to start.
            try {
                val ok = exchangeRepository.checkIdConsistency()
                // A false result is only logged here; the app itself takes no further action on
                // it.
                if (!ok) {
                    android.util.Log.e("CallaViaApp", "ID CONSISTENCY FAILED — auth cleared, user must re-login")
                }
            } catch (e: Exception) {
                // Any exception, including a failed network or storage call, turns the check into
                // a warning log.
                android.util.Log.w("CallaViaApp", "ID check skipped: ${e.message}")
            }
        }

        // Legacy wallet migration after a 3s delay; failures are logged and skipped.
        appScope.launch {
            kotlinx.coroutines.delay(3000)
            try {
                walletRepository.migrateLegacyIfNeeded()
            } catch (e: Exception) {
                android.util.Log.w("CallaViaApp", "wallet legacy 迁移跳过: ${e.message}")
            }
        }

        // On going to background, lock the wallet and wipe the credential cache;
        // on returning to foreground, tell the lock state whether a wallet exists.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            // ProcessLifecycleOwner calls onStop only when the whole app leaves the foreground,
            // not when one activity stops.
            override fun onStop(owner: LifecycleOwner) {
                walletLockState.onEnterBackground()
                // Wiping runs after locking on every background transition, so a returning user
                // starts with an empty credential cache.
                walletManager.wipeCredentialCache()
            }
            override fun onStart(owner: LifecycleOwner) {
                // hasWallet() is re-read on each return to the foreground, so a wallet created or
                // removed meanwhile is reflected.
                walletLockState.onEnterForeground(walletRepository.hasWallet())
            }
        })
    }

    /**
     * The getter builds a new Configuration on each access, with logging at INFO and above.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .setMinimumLoggingLevel(android.util.Log.INFO)
            .build()

    private fun createNotificationChannels() {
        // If the service is unavailable the method returns quietly and no channels are created.
        val nm = getSystemService(NotificationManager::class.java) ?: return

        // Channel 1: Node service (low importance)
        val nodeChannel = NotificationChannel(
            CHANNEL_NODE_SERVICE,
            getString(R.string.notif_channel_node_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.notif_channel_node_desc)
            setShowBadge(false)
        }

        // Channel 2: Transaction alerts (high importance)
        val txChannel = NotificationChannel(
            CHANNEL_TRANSACTIONS,
            getString(R.string.notif_channel_tx_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = getString(R.string.notif_channel_tx_desc)
            enableVibration(true)
        }

        // Channel 3: Reward distributions (default importance)
        val rewardChannel = NotificationChannel(
            CHANNEL_REWARDS,
            getString(R.string.notif_channel_rewards_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = getString(R.string.notif_channel_rewards_desc)
        }

        // Channel 4: Agent task completions (default importance)
        val agentChannel = NotificationChannel(
            CHANNEL_AGENT,
            getString(R.string.notif_channel_agent_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = getString(R.string.notif_channel_agent_desc)
        }

        // All four channels are registered in one call; re-registering an existing id updates its
        // name and description but keeps the importance the user set.
        nm.createNotificationChannels(listOf(nodeChannel, txChannel, rewardChannel, agentChannel))
    }

    /**
     * Notification builders must use these ids to post into the channels created above.
     */
    companion object {
        const val CHANNEL_NODE_SERVICE = "node_service"
        const val CHANNEL_TRANSACTIONS = "transactions"
        const val CHANNEL_REWARDS = "rewards"
        const val CHANNEL_AGENT = "agent_tasks"
    }
}
