/*
 * Checks what CallaViaApp and MainActivity set up for the rest of the app: notification channels,
 * WorkManager, Hilt entry points, the wallet lock driven by the process lifecycle, the
 * first-launch gate, the listed activities and two foreground services. The gate creates a wallet,
 * offers binding, opens the guide and clears a session the server calls unbound. Some tests touch
 * process-wide state, such as the process lifecycle or the node status flows, and leave it as
 * later tests expect.
 */
package org.callavia.phoneos

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.runner.lifecycle.ActivityLifecycleCallback
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import androidx.work.WorkManager
import dagger.hilt.android.EntryPointAccessors
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.callavia.phoneos.agent.dissipative.DissipativeEngine
import org.callavia.phoneos.blockchain.service.NodeForegroundService
import org.callavia.phoneos.dex.AchievementsActivity
import org.callavia.phoneos.dex.AssetCheckupActivity
import org.callavia.phoneos.dex.DailyBriefActivity
import org.callavia.phoneos.dex.DailyCheckinActivity
import org.callavia.phoneos.dex.DcaButlerActivity
import org.callavia.phoneos.dex.HumanPlazaActivity
import org.callavia.phoneos.dex.InviteCenterActivity
import org.callavia.phoneos.dex.OnboardGuideActivity
import org.callavia.phoneos.dex.RewardsCenterActivity
import org.callavia.phoneos.dex.WatchAlertActivity
import org.callavia.phoneos.exchange.network.AccountUnbindFlags
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.testing.HttpsTunnelServer
import org.callavia.phoneos.testing.RpcDispatcher
import org.callavia.phoneos.ui.navigation.SendRouteDeps
import org.callavia.phoneos.ui.screen.components.FaceUnlockPreferences
import org.callavia.phoneos.wallet.lock.WalletLockState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The wiring CallaViaApp and MainActivity give the rest of the app. */
@RunWith(RobolectricTestRunner::class)
class AppWiringTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val driver = AppDriver(compose)

    @After
    fun closeApp() = driver.close()
    /**
     * The cast fails at once if the manifest's Application is another class; each test reaches the
     * app's managers through it.
     */
    private val app get() = driver.app as CallaViaApp

    @Test
    fun `the app registers its channels, configures WorkManager and serves entry points`() {
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels
        // Comparing maps checks ids and importances without regard to order, and an extra or
        // missing channel fails it as well.
        assertEquals(
            mapOf(
                "node_service" to NotificationManager.IMPORTANCE_LOW,
                "transactions" to NotificationManager.IMPORTANCE_HIGH,
                "rewards" to NotificationManager.IMPORTANCE_DEFAULT,
                "agent_tasks" to NotificationManager.IMPORTANCE_DEFAULT,
            ),
            channels.associate { it.id to it.importance },
        )
        // On-demand initialisation works only through the app's Configuration.Provider.
        WorkManager.getInstance(app)
        val deps = EntryPointAccessors.fromApplication(app, SendRouteDeps::class.java)
        // Two separate lookups give the same feeService instance, so it is held per application
        // rather than made anew per call.
        assertTrue(deps.feeService() === EntryPointAccessors.fromApplication(app, SendRouteDeps::class.java).feeService())
    }

    @Test
    fun `a wallet that stayed in the background past the timeout is locked on return`() {
        runBlocking { app.walletManager.generateWallet() }
        FaceUnlockPreferences.setEnabled(app, true)
        // Android starts the manifest's androidx.startup provider, and with it the process lifecycle, with the app;
        // Robolectric only when it is queried. The process lifecycle is a static that stays on this app's activities.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        // lastBackgroundAt is private, so it is read and shifted through reflection; it counts in
        // the same milliseconds as LOCK_TIMEOUT_MS.
        val since = WalletLockState::class.java.getDeclaredField("lastBackgroundAt").apply { isAccessible = true }
        driver.launch().use { scenario ->
            val before = since.getLong(app.walletLockState)
            // The pause makes the stop's timestamp strictly larger than before, even if the clock
            // ticks coarsely.
            Thread.sleep(5)
            scenario.moveToState(Lifecycle.State.CREATED)
            // The process lifecycle reports the stop after its 700 ms grace period.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // A fresh timestamp shows the stop was seen; so short a background leaves the wallet
            // unlocked.
            assertTrue(since.getLong(app.walletLockState) > before)
            assertFalse(app.walletLockState.isLocked.value)

            // Moving the stamp back by the timeout makes the background look at least that long: a
            // stamp t becomes t - LOCK_TIMEOUT_MS, so at resume the elapsed time is the timeout
            // plus the few ms that really passed.
            since.setLong(app.walletLockState, since.getLong(app.walletLockState) - WalletLockState.LOCK_TIMEOUT_MS)
            scenario.moveToState(Lifecycle.State.RESUMED)
            assertTrue(app.walletLockState.isLocked.value)
            // Left stopped, so that a later test's app, whose observer joins it, is told of no start.
            scenario.moveToState(Lifecycle.State.CREATED)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        FaceUnlockPreferences.setEnabled(app, false)
    }

    @Test
    fun `without a wallet the gate creates one, then offers binding, whose yes opens the binding page`() {
        driver.launch()
        driver.passFirstRun()
        // With no wallet, the gate's first dialog offers to create one; its confirm creates the
        // wallet before the binding choice appears, which is why the check comes after this wait.
        driver.waitFor(app.getString(R.string.first_launch_dialog_title))
        driver.click(app.getString(R.string.first_launch_dialog_confirm))
        driver.waitFor(app.getString(R.string.first_launch_choose_bind_title))
        assertTrue(app.walletManager.hasWallet())

        driver.click(app.getString(R.string.first_launch_choose_bind_yes))
        driver.waitFor(app.getString(R.string.binding_title))
    }

    @Test
    fun `with a wallet the first launch opens the guide once and tells of a wallet reset`() {
        runBlocking { app.walletManager.generateWallet() }
        // commit writes the flag synchronously, so it is stored before the launch reads it; with
        // it set, the first launch shows the reset notice.
        app.getSharedPreferences("wallet_manager_state", Context.MODE_PRIVATE).edit()
            .putBoolean("corruption_recovered", true).commit()
        driver.launch()
        driver.passFirstRun()
        driver.waitFor("钱包已重置")

        // Every recorded start is drained; a single guide start, though the language pick creates
        // MainActivity again, shows the guide is opened only once.
        val started = generateSequence { driver.nextStartedActivity() }.map { it.component?.className }.toList()
        assertEquals(1, started.count { it == OnboardGuideActivity::class.java.name })
    }

    @Test
    fun `a session on a wallet that the server calls unbound is cleared, and the wallet marked unbound`() {
        runBlocking { app.walletManager.generateWallet() }
        // The active account's address; the server answers the binding check only for this
        // address.
        val address = app.walletManager.getWalletAddress(app.walletManager.getActiveAccountIndex())!!
        // A saved session gives the gate a logged-in user whose binding it checks.
        AuthManager(app, app.walletManager, OkHttpClient()).saveTokens("token-5", "refresh-5", 5)
        // Only the binding check answers, with bound false; any other request gets a 404.
        HttpsTunnelServer { request ->
            if (request.path!!.startsWith("/prozuul/userProbe/userLogin/user/checkWalletBinding?walletAddress=$address")) {
                MockResponse().setBody("""{"code":0,"message":"ok","data":{"bound":false}}""")
            } else {
                MockResponse().setResponseCode(404)
            }
        }.use {
            // The gate marks the wallet, clears the session and then recreates the activity, which has to happen
            // before the test closes it: an activity created once the mark is set is that recreate. Under the test
            // rule the gate resumes off the main thread, so the recreate is posted to the main looper, which
            // waitUntil does not run by itself.
            var recreated = false
            val watch = ActivityLifecycleCallback { _, stage -> if (stage == Stage.CREATED && AccountUnbindFlags.isSet(app, address)) recreated = true }
            ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(watch)
            driver.launch()
            driver.passFirstRun()
            // Each poll idles the main looper so the posted recreate runs; the wait ends once it
            // has and the current user id is 0, the cleared session.
            compose.waitUntil(15_000) {
                shadowOf(Looper.getMainLooper()).idle()
                recreated && app.exchangeRepository.getCurrentUserId() == 0L
            }
            // Removed so the callback does not fire into later tests' activities.
            ActivityLifecycleMonitorRegistry.getInstance().removeLifecycleCallback(watch)
        }
    }

    @Test
    fun `every injected activity starts with its fields set`() {
        // Each activity gets a plain explicit intent and must reach RESUMED; the simple name in
        // the message tells which one did not.
        listOf(
            AchievementsActivity::class.java, AssetCheckupActivity::class.java, DailyBriefActivity::class.java,
            DailyCheckinActivity::class.java, DcaButlerActivity::class.java, HumanPlazaActivity::class.java,
            InviteCenterActivity::class.java, RewardsCenterActivity::class.java, WatchAlertActivity::class.java,
        ).forEach { type ->
            ActivityScenario.launch<Activity>(Intent(app, type)).use {
                assertEquals(type.simpleName, Lifecycle.State.RESUMED, it.state)
            }
        }
    }

    @Test
    fun `the dissipative engine runs as a foreground service`() {
        // start only asks for the service; Robolectric records the intent, which buildService then
        // runs through create and onStartCommand.
        DissipativeEngine.start(app)
        val intent = shadowOf(app).nextStartedService
        val engine = Robolectric.buildService(DissipativeEngine::class.java, intent).create().startCommand(0, 1)
        // The shadow records the id passed to startForeground, so this checks the engine went to
        // the foreground under id 2001.
        assertEquals(2001, shadowOf(engine.get()).lastForegroundNotificationId)
        engine.destroy()
    }

    @Test
    fun `the node service connects to the RPC it is given`() {
        // The stub answers the version and block number calls; 0x10 is block 16, the number the
        // status is awaited at.
        val calls = RpcDispatcher { method, _ ->
            when (method) {
                "web3_clientVersion" -> "\"mock\""
                "eth_blockNumber" -> "\"0x10\""
                else -> null
            }
        }
        // start binds a local port; url gives the address the service is handed as its RPC.
        val rpc = MockWebServer().apply { dispatcher = calls; start() }
        val intent = Intent(app, NodeForegroundService::class.java)
            .setAction(NodeForegroundService.ACTION_START)
            .putExtra(NodeForegroundService.EXTRA_RPC_URL, rpc.url("/rpc").toString())
        val node = Robolectric.buildService(NodeForegroundService::class.java, intent).create().startCommand(0, 1)
        assertEquals(1001, shadowOf(node.get()).lastForegroundNotificationId)
        // The status updates asynchronously, so it is polled every 50 ms for up to 10 s of wall
        // time.
        val deadline = System.currentTimeMillis() + 10_000
        while (NodeForegroundService.nodeStatus.value.blockNumber.toInt() != 16 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(NodeForegroundService.nodeStatus.value.isConnected)
        assertEquals(16, NodeForegroundService.nodeStatus.value.blockNumber.toInt())
        assertEquals("web3_clientVersion", calls.calls.first().getString("method"))
        // Stopped first: the status flows outlive the service, and a later test's node toggle reads them.
        node.withIntent(Intent(app, NodeForegroundService::class.java).setAction(NodeForegroundService.ACTION_STOP)).startCommand(0, 2)
        node.destroy()
        rpc.shutdown()
    }
}
