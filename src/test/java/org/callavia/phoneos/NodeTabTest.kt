/*
 * UI tests under Robolectric for the Node tab: its wallet, chain and agents sub-tabs, and the
 * Settings switches for node auto-start and the agent mesh. serve puts one https server in front
 * of the fixed hosts and records every request as host/path and body, so tests can assert on
 * exactly what the app sent. Service starts are not run by Robolectric: startOf pulls the recorded
 * start intents, and the node test builds NodeForegroundService from them as Android would. The
 * After step closes the driver and the server and resets the display currency and the auto-start
 * flag, which outlive a single test.
 */
package org.callavia.phoneos

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.util.Collections
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.callavia.phoneos.agent.dissipative.DissipativeConfig
import org.callavia.phoneos.agent.dissipative.DissipativeEngine
import org.callavia.phoneos.blockchain.service.NodeForegroundService
import org.callavia.phoneos.core.Constants
import org.callavia.phoneos.core.CurrencyPreferences
import org.callavia.phoneos.testing.HttpsTunnelServer
import org.callavia.phoneos.testing.RpcDispatcher
import org.callavia.phoneos.testing.pobChainAnswer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Node tab from the launcher: its wallet, chain and agents sub-tabs, and the Settings switches of the node and agent. */
@RunWith(RobolectricTestRunner::class)
class NodeTabTest {

    /**
     * An empty rule: driver.launch() starts the app, and the rule only reads and drives its
     * Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val driver = AppDriver(compose)
    private val app get() = driver.app as CallaViaApp
    /**
     * Null until a test calls serve; closed in closeApp if set.
     */
    private var server: HttpsTunnelServer? = null

    /** Requests to the fixed https hosts, as `host/path` and body. */
    private val requests: MutableList<Pair<String, String>> = Collections.synchronizedList(mutableListOf())

    @After
    fun closeApp() {
        driver.close()
        server?.close()
        // The display currency and the settings are process-wide: later tests start from the defaults again.
        CurrencyPreferences.set(app, "USD")
        // commit writes synchronously, so the next test reads the removed flag.
        app.getSharedPreferences(Constants.DATASTORE_NAME, Context.MODE_PRIVATE).edit().remove(Constants.KEY_NODE_AUTO_START).commit()
    }

    /** Serves the fixed https hosts: [answer] gets `host/path` (query included) and the request; null is a 404. */
    private fun serve(answer: (String, RecordedRequest) -> MockResponse?) {
        // Replaces any earlier server reference; closeApp closes only the last one assigned.
        server = HttpsTunnelServer { request ->
            // HTTP/2 (OkHttp) names the host in :authority, HTTP/1.1 (HttpURLConnection) in Host.
            val at = "${request.getHeader("Host") ?: request.getHeader(":authority")}${request.path}"
            // The body is cloned so that answer can still read the original buffer.
            requests += at to request.body.clone().readUtf8()
            answer(at, request) ?: MockResponse().setResponseCode(404)
        }
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /** A JSON-RPC answer: [answer] gets the method and params and gives the raw result, or null for an RPC error. */
    private fun rpc(request: RecordedRequest, answer: (String, JSONArray) -> String?) = RpcDispatcher(answer).dispatch(request)

    /** The next start of [service] that the app asked for (Robolectric records it; the test starts it as Android would). */
    private fun startOf(service: Class<*>): Intent =
        generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == service.name }

    /**
     * Matches a text node that contains prefix anywhere, for labels whose amount follows the
     * currency code.
     */
    private fun waitForTextStarting(prefix: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(prefix, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun text(id: Int) = app.getString(id)

    /** The chain RPC of the node: block 1234, in epoch 2. */
    private val chainRpc: (String, JSONArray) -> String? = { method, _ ->
        mapOf("web3_clientVersion" to "\"local\"", "eth_blockNumber" to "\"0x4d2\"")[method]
    }

    /** From the launcher, with a wallet, through the first run; the offer to bind the wallet is put off. */
    private fun launchApp() {
        // The wallet is made before the launch, so the first run offers to bind it, and that offer
        // is put off below.
        runBlocking { app.walletManager.generateWallet() }
        driver.launch()
        driver.passFirstRun()
        driver.waitFor(text(R.string.first_launch_choose_bind_later))
        driver.click(text(R.string.first_launch_choose_bind_later))
    }

    /** One of the Node tab's sub-tabs. */
    private fun openNodeTab(subTab: Int) {
        launchApp()
        driver.click(text(R.string.nav_node))
        driver.click(text(subTab))
    }

    @Test
    fun `an agent of the agents tab opens its detail, whose chat streams the agent's reply`() {
        // Agent list, agent detail and chat stream are served by host and path. The chat reply
        // comes as two SSE chunks, "Hel" and "lo", then [DONE].
        serve { at, request ->
            when (at) {
                // The chain that the rewards card reads; unreachable, the card shows its service message above the list.
                "rpc.chain.example/testnet-rpc" -> rpc(request, pobChainAnswer)
                "api-host.example/api/agents" -> json("""{"agents":[{"username":"alpha","name":"Alpha","icon":"A"}]}""")
                "agents.example/api/agents/alpha" -> json("""{"name":"Alpha","category":"DeFi","pobScore":42,"description":"Swaps for you"}""")
                "agents.example/api/chat/alpha" -> MockResponse().setHeader("Content-Type", "text/event-stream")
                    .setBody("data: {\"text\":\"Hel\"}\n\ndata: {\"text\":\"lo\"}\n\ndata: [DONE]\n\n")
                else -> null
            }
        }
        openNodeTab(R.string.node_tab_agent)
        // The list row joins the agent's icon and name, so "A" and "Alpha" show as "A Alpha".
        driver.waitFor("A Alpha")
        driver.click("A Alpha")
        driver.waitFor("Swaps for you")

        driver.click(text(R.string.agent_start_chat))
        compose.onNode(hasSetTextAction()).performTextInput("hi")
        driver.click(text(R.string.agentchat_send))
        // "Hello" shows only when both streamed chunks have been joined into the reply.
        driver.waitFor("Hello")
        // single also checks that exactly one chat request went out.
        val chat = requests.single { it.first == "agents.example/api/chat/alpha" }
        assertEquals("hi", JSONObject(chat.second).getString("message"))
    }

    @Test
    fun `the chain tab's toggle runs the node on the chain's RPC, shows its block and epoch, and stops it`() {
        serve { at, request ->
            if (at == "explorer.example/chain/rydberg-rpc") rpc(request, chainRpc) else null
        }
        openNodeTab(R.string.node_tab_chain)
        compose.onNodeWithContentDescription(text(R.string.start_node)).performClick()
        // Builds the service from the start intent the toggle recorded, with flags 0 and start id
        // 1.
        val node = Robolectric.buildService(NodeForegroundService::class.java, startOf(NodeForegroundService::class.java)).create().startCommand(0, 1)
        driver.waitFor("#1234")
        driver.waitFor("${text(R.string.current_epoch)} 2")
        driver.waitFor(text(R.string.node_online))

        compose.onNodeWithContentDescription(text(R.string.stop_node)).performClick()
        // The stop click records a second start intent, delivered with start id 2. The service
        // must then stop itself.
        node.withIntent(startOf(NodeForegroundService::class.java)).startCommand(0, 2)
        driver.waitFor(text(R.string.node_offline))
        assertTrue(shadowOf(node.get()).isStoppedBySelf)
        node.destroy()
    }

    @Test
    fun `the toggle shows the node connecting while its RPC refuses, and takes no second start`() {
        // Every request gets a 404, so the node's RPC never answers and the node stays in the
        // connecting state.
        serve { _, _ -> null }
        openNodeTab(R.string.node_tab_chain)
        compose.onNodeWithContentDescription(text(R.string.start_node)).performClick()
        val node = Robolectric.buildService(NodeForegroundService::class.java, startOf(NodeForegroundService::class.java)).create().startCommand(0, 1)
        driver.waitFor(text(R.string.connecting_dots))
        // While connecting, the stop control is disabled: a second start cannot be requested.
        compose.onNodeWithContentDescription(text(R.string.stop_node)).assertIsNotEnabled()
        // The status flows outlive the service: stopped, later tests find the node off.
        node.withIntent(Intent(app, NodeForegroundService::class.java).setAction(NodeForegroundService.ACTION_STOP)).startCommand(0, 2)
        node.destroy()
    }

    @Test
    fun `the agents tab shows the wallet's PoB score and pending rewards, and claims them`() {
        // The chain figures come from pobChainAnswer. The claim endpoint answers that 1.25 was
        // claimed.
        serve { at, request ->
            when (at) {
                "rpc.chain.example/testnet-rpc" -> rpc(request, pobChainAnswer)
                "rpc.example/epoch/claim" -> json("""{"success":true,"amount":"1.25","txHash":"0xclaim"}""")
                else -> null
            }
        }
        openNodeTab(R.string.node_tab_agent)
        // Score, tier and pending rewards are all read from pobChainAnswer's replies.
        driver.waitFor("87.5")
        driver.waitFor(text(R.string.tier_advanced))
        driver.waitFor("${text(R.string.pending_rewards)} 2")

        driver.click(text(R.string.claim_rewards))
        driver.waitFor(app.getString(R.string.rewards_claimed, "1.25"))
        val claim = JSONObject(requests.single { it.first == "rpc.example/epoch/claim" }.second)
        // The claim body must name epoch 24.
        assertEquals(24L, claim.getLong("epoch"))
    }

    @Test
    fun `the wallet's total opens the currency sheet, and the choice is stored and prices the total`() {
        serve { at, request ->
            val body = request.body.clone().readUtf8()
            // Checked in order: the currency list by exact path, prices by path prefix with a
            // query, then any JSON-RPC body by method.
            when {
                at == "gateway.wallet.example/api/v1/price/currencies" -> json("""{"currencies":["USD","CHF"]}""")
                at.startsWith("gateway.wallet.example/api/v1/price?") ->
                    json("""{"currency":"${request.requestUrl!!.queryParameter("currency")}","prices":{"ETH":{"value":"2000"}}}""")
                body.contains("\"jsonrpc\"") -> rpc(request) { method, _ ->
                    mapOf("eth_getBalance" to "\"0x14d1120d7b160000\"", "eth_call" to "\"0x${"0".repeat(64)}\"")[method]
                }
                else -> null
            }
        }
        openNodeTab(R.string.node_tab_wallet)
        // The total begins with the currency code and a space. USD is the default that closeApp
        // restores.
        waitForTextStarting("USD ")
        compose.onAllNodes(hasText("USD ", substring = true)).onFirst().performClick()
        driver.waitFor(text(R.string.wallet_select_currency))
        driver.click("CHF")

        waitForTextStarting("CHF ")
        // The choice is stored in the callavia_settings preferences under display_currency.
        assertEquals("CHF", app.getSharedPreferences("callavia_settings", Context.MODE_PRIVATE).getString("display_currency", null))
        // Checks that a price request was actually made for CHF, not only that the label changed.
        assertTrue(requests.any { it.first.startsWith("gateway.wallet.example/api/v1/price?") && it.first.endsWith("currency=CHF") })
    }

    @Test
    fun `the Settings switch stores the node's auto start, and the app's next start starts the node`() {
        launchApp()
        driver.openSettings()
        driver.flip(text(R.string.settings_auto_start))
        // The switch writes the flag to the preferences named by Constants.DATASTORE_NAME; it is
        // false when absent.
        assertTrue(app.getSharedPreferences(Constants.DATASTORE_NAME, Context.MODE_PRIVATE).getBoolean(Constants.KEY_NODE_AUTO_START, false))

        // A second launch reads the stored flag and should ask for a node start with the chain's
        // RPC URL.
        driver.launch()
        val start = startOf(NodeForegroundService::class.java)
        // Action and RPC extra are compared as one pair, so a failure shows both values.
        assertEquals(NodeForegroundService.ACTION_START to Constants.RPC_URL, start.action to start.getStringExtra(NodeForegroundService.EXTRA_RPC_URL))
    }

    @Test
    fun `the agent mesh switch on Settings enables the dissipative engine and starts it, and off stops it`() {
        launchApp()
        driver.openSettings()
        driver.flip(text(R.string.settings_agent_mesh))
        assertTrue(DissipativeConfig(app).enabled)
        // Turning the switch on stores the setting and records a start of the engine with
        // ACTION_START.
        assertEquals(DissipativeEngine.ACTION_START, startOf(DissipativeEngine::class.java).action)

        driver.flip(text(R.string.settings_agent_mesh))
        assertFalse(DissipativeConfig(app).enabled)
        // Turning it off records a start intent carrying ACTION_STOP. startOf has already consumed
        // the earlier start, so this finds the new one.
        assertEquals(DissipativeEngine.ACTION_STOP, startOf(DissipativeEngine::class.java).action)
    }
}
