/*
 * Tests of the agent stack against local servers: the orchestrator's streamed and one-shot chat,
 * model download, local-to-cloud fallback, screen analysis, dissipative settings and the alert
 * service. serveLlm installs a dispatcher on one MockWebServer that stands in for an OpenAI-style
 * chat-completions host. It records every request body, with its Authorization header and path
 * added, so tests can check what was sent. orchestrator() registers that server as the default
 * provider before building AgentOrchestrator, so every chat call in a test goes to it. tearDown
 * shuts down the server and the rig after each test.
 */
package org.callavia.phoneos.agent

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.callavia.phoneos.agent.cloud.CloudInferenceEngine
import org.callavia.phoneos.agent.dissipative.DissipativeConfig
import org.callavia.phoneos.agent.local.DownloadState
import org.callavia.phoneos.agent.local.LlamaCppBridge
import org.callavia.phoneos.agent.local.ModelDownloadManager
import org.callavia.phoneos.agent.orchestrator.AgentOrchestrator
import org.callavia.phoneos.agent.provider.APIKeyManager
import org.callavia.phoneos.agent.provider.ApiProvider
import org.callavia.phoneos.agent.provider.ProviderType
import org.callavia.phoneos.blockchain.data.Web3Repository
import org.callavia.phoneos.core.security.KeyStoreManager
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.openclaw.service.ScreenCaptureManager
import org.callavia.phoneos.openclaw.vision.ScreenAnalyzer
import org.callavia.phoneos.testing.HttpsTunnelServer
import org.callavia.phoneos.testing.RpcDispatcher
import org.callavia.phoneos.testing.routedClient
import org.callavia.phoneos.wallet.Web3jRegistry
import org.callavia.phoneos.wallet.data.WalletRepository
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs under Robolectric, so the orchestrator, download manager and services get a real
 * application context.
 */
@RunWith(RobolectricTestRunner::class)
class AgentTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Supplies the wallet manager and importWallet, whose address appears in the system prompt.
     */
    private val rig = ExchangeTestRig()
    private val llm = MockWebServer()
    /**
     * Written on the server thread and read by the test; the writes are synchronized on the list.
     */
    private val bodies = mutableListOf<JSONObject>()

    /** A chat-completions server: streamed replies come as SSE chunks, others as one JSON reply. */
    private fun serveLlm(reply: (JSONObject) -> MockResponse) {
        llm.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = JSONObject(request.body.readUtf8())
                // Adds _auth and _path onto the parsed body, so a test reads the header and the
                // path from the same object.
                synchronized(bodies) { bodies += body.put("_auth", request.getHeader("Authorization")).put("_path", request.path) }
                return reply(body)
            }
        }
    }

    /**
     * Each chunk becomes one delta event; JSONObject.quote escapes it as a JSON string. A [DONE]
     * event ends the stream.
     */
    private fun sse(vararg chunks: String) = MockResponse().setHeader("Content-Type", "text/event-stream").setBody(
        chunks.joinToString("") { "data: {\"choices\":[{\"delta\":{\"content\":${JSONObject.quote(it)}}}]}\n\n" } + "data: [DONE]\n\n"
    )

    /**
     * A non-streamed reply whose first choice holds content.
     */
    private fun completion(content: String) = MockResponse().setBody("""{"choices":[{"message":{"role":"assistant","content":${JSONObject.quote(content)}}}]}""")

    /** The orchestrator as the component builds it, with the LLM URL set as the user's default provider. */
    private fun orchestrator(web3: Web3Repository = Web3Repository(Web3jRegistry(OkHttpClient()))): AgentOrchestrator {
        val keys = APIKeyManager(context)
        // The trailing slash is trimmed from the URL, so the request lands on
        // /v1/chat/completions, as checked in the first test.
        keys.addProvider(ApiProvider(name = "local", type = ProviderType.OPENAI, apiUrl = llm.url("/v1").toString().trimEnd('/'), apiKey = "sk-test", model = "gpt-test"))
        return AgentOrchestrator(CloudInferenceEngine(OkHttpClient()), LlamaCppBridge(context), keys, web3,
            WalletRepository(context, KeyStoreManager(), rig.walletManager))
    }

    @After
    fun tearDown() {
        llm.shutdown()
        rig.shutdown()
    }

    @Test
    fun chatStreamSendsHistoryToTheProviderAndGrowsTheReply() = runBlocking {
        serveLlm { sse("Hel", "lo") }
        val address = rig.importWallet()
        val agent = orchestrator()

        // toList collects the whole stream, so the asserts below run after the reply has
        // completed.
        val chunks = agent.chatStream("hi").toList()

        assertEquals("Hello", chunks.joinToString(""))
        val sent = bodies.single()
        assertEquals("/v1/chat/completions", sent.getString("_path"))
        assertEquals("Bearer sk-test", sent.getString("_auth"))
        assertTrue(sent.getBoolean("stream"))
        val messages = sent.getJSONArray("messages")
        assertEquals("system", messages.getJSONObject(0).getString("role"))
        // The system message carries the address of the imported wallet; the user text follows as
        // message 1.
        assertTrue(messages.getJSONObject(0).getString("content").contains("User Wallet: $address"))
        assertEquals("hi", messages.getJSONObject(1).getString("content"))
        // History is filled once the stream ends: the user turn, then the joined reply.
        assertEquals(listOf("user" to "hi", "assistant" to "Hello"), agent.history.map { it.role to it.content })
    }

    @Test
    fun chatStreamTurnsAServerErrorIntoAFailedFlow() = runBlocking {   // error path
        serveLlm { MockResponse().setResponseCode(401).setBody("bad key") }
        val failure = runCatching { orchestrator().chatStream("hi").toList() }.exceptionOrNull()
        // The failure's message is also the assert message, so a mismatch shows what the flow
        // failed with.
        assertTrue(failure?.message, failure?.message?.contains("401") == true)
    }

    @Test
    fun oneShotChatAddsLiveChainDataAndReturnsTheFirstChoice() = runBlocking {
        serveLlm { completion("Epoch 2 it is") }
        val rpc = MockWebServer().apply {
            dispatcher = RpcDispatcher { method, _ ->
                when (method) {
                    "web3_clientVersion" -> "\"mock\""
                    "eth_blockNumber" -> "\"0x4d2\""
                    else -> null
                }
            }
        }
        // The RPC server answers only clientVersion and blockNumber. connect must succeed before
        // the prompt can include chain data.
        val web3 = Web3Repository(Web3jRegistry(OkHttpClient())).apply { assertTrue(connect(rpc.url("/").toString())) }
        rig.importWallet()

        val answer = orchestrator(web3).chat("which epoch?")

        assertEquals("Epoch 2 it is", answer)
        val prompt = bodies.single().getJSONArray("messages").getJSONObject(0).getString("content")
        // 0x4d2 is 1234, the block shown in the prompt; the epoch and remaining figures are
        // computed from it.
        assertTrue(prompt, prompt.contains("- Current Block: 1234") && prompt.contains("- Current Epoch: 2"))
        assertTrue(prompt, prompt.contains("- Blocks Remaining in Epoch: 265"))
        // The RPC host has no answer for a balance query, so the prompt says the balance is
        // unavailable.
        assertTrue(prompt, prompt.contains("Balance: unavailable"))
        assertFalse(bodies.single().getBoolean("stream"))
        rpc.shutdown()
    }

    @Test
    fun clearHistoryEmptiesTheConversation() = runBlocking {
        serveLlm { MockResponse().setBody("""{"choices":[]}""") }
        val agent = orchestrator()
        // With no choices, the reply is an empty string, yet both turns are still added to
        // history.
        assertEquals("", agent.chat("anyone?"))
        assertEquals(2, agent.history.size)
        agent.clearHistory()
        assertTrue(agent.history.isEmpty())
    }

    @Test
    fun modelDownloadCompletesIntoTheModelsFolder() = runBlocking {
        val file = MockWebServer().apply { enqueue(MockResponse().setBody("GGUF-model-bytes")) }
        // The manager downloads through a client built from the local server, so the request
        // reaches file. The path is asserted below.
        val manager = ModelDownloadManager(context, file.routedClient())
        assertFalse(manager.isModelDownloaded())

        manager.startDownload()

        // startDownload has returned by now, so the state must already be Complete, or the cast
        // throws.
        val state = manager.downloadState.value as DownloadState.Complete
        assertEquals(File(context.filesDir, "models/qwen2-0.5b-instruct-q4_k_m.gguf").absolutePath, state.modelPath)
        assertEquals("GGUF-model-bytes", File(state.modelPath).readText())
        assertTrue(manager.isModelDownloaded())
        assertEquals("/Qwen/Qwen2-0.5B-Instruct-GGUF/resolve/main/qwen2-0.5b-instruct-q4_k_m.gguf", file.takeRequest().path)
        file.shutdown()
    }

    @Test
    fun failedDownloadLeavesNoFileAndReportsTheError() = runBlocking {   // error path
        val file = MockWebServer().apply { enqueue(MockResponse().setResponseCode(404)) }
        val manager = ModelDownloadManager(context, file.routedClient())
        manager.startDownload()
        assertTrue(manager.currentState is DownloadState.Error)
        assertFalse(manager.isModelDownloaded())
        // list() gives null when the models folder does not exist; that counts as empty, the same
        // as a folder with no files.
        assertEquals(emptyList<String>(), File(context.filesDir, "models").list()?.toList() ?: emptyList<String>())
        file.shutdown()
    }

    @Test
    fun deleteModelRemovesTheFileAndGoesIdle() = runBlocking {
        val manager = ModelDownloadManager(context, OkHttpClient())
        // Only the file's presence is checked here: writing a file at the model path makes
        // isModelDownloaded true.
        File(manager.getModelPath()).apply { parentFile!!.mkdirs(); writeText("model") }
        assertTrue(manager.isModelDownloaded())
        manager.deleteModel()
        assertFalse(manager.isModelDownloaded())
        assertEquals(DownloadState.Idle, manager.currentState)
    }

    @Test
    fun localModeFallsBackToTheCloudWhenNoModelFileLoads() = runBlocking {
        serveLlm { completion("from cloud") }
        // Memory enough (3 GB free, as a phone reports it), so the load reaches the library, which finds no file.
        shadowOf(context.getSystemService(ActivityManager::class.java)!!)
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 3L shl 30 })
        val bridge = LlamaCppBridge(context)
        assertFalse(bridge.loadModel("/nowhere.gguf"))
        val agent = orchestrator()
        // With local mode on and no model loaded, chat must still return the cloud reply.
        agent.configure(useLocal = true)
        assertEquals("from cloud", agent.chat("hi"))
        // Each turn is wrapped in a role tag and <|end|>: system, then each history pair, then the
        // new user text, ending with an open assistant tag for the model to continue.
        assertEquals(
            "<|system|>\nS\n<|end|>\n<|user|>\nu1\n<|end|>\n<|assistant|>\na1\n<|end|>\n<|user|>\nU\n<|end|>\n<|assistant|>\n",
            bridge.buildPrompt("S", "U", listOf("u1" to "a1")),
        )
    }

    @Test
    fun screenAnalyzerSendsTheScreenshotAndParsesThePlan() = runBlocking {
        // The plan comes inside a fenced json block, so the analyzer must take the JSON out of the
        // fence before parsing it.
        serveLlm { completion("```json\n{\"observation\":\"login page\",\"reasoning\":\"tap login\",\"actions\":[{\"action\":\"tap\",\"x\":10.0,\"y\":20.0,\"description\":\"login\"}],\"confidence\":0.9}\n```") }
        assertFalse(ScreenCaptureManager(context).isActive)
        // With no projection session, capture gives null, so the test passes its own 8×8 bitmap
        // below.
        assertNull(ScreenCaptureManager(context).captureAndScale(1024, 1024))
        val analyzer = ScreenAnalyzer(OkHttpClient()).apply { configure(llm.url("/v1").toString().trimEnd('/'), "sk-test", "vision") }

        val plan = analyzer.analyzeScreen(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "log in")

        assertEquals("login page", plan.observation)
        assertEquals(10f, plan.actions.single().x)
        val sent = bodies.single()
        assertEquals(1024, sent.getInt("max_tokens"))
        // Message 1 is the user turn. Its content part 1 holds the screenshot as a JPEG data URL.
        val image = sent.getJSONArray("messages").getJSONObject(1).getJSONArray("content").getJSONObject(1)
        assertTrue(image.getJSONObject("image_url").getString("url").startsWith("data:image/jpeg;base64,"))
        // Without the accessibility service no action runs.
        assertEquals("Accessibility service not active", analyzer.executeActionPlan(plan).single().message)
    }

    @Test
    fun dissipativeSettingsClampRiskAndConvertMinutes() {
        val config = DissipativeConfig(context)
        // The default heartbeat is 15 minutes, 900000 ms.
        assertEquals(15 * 60_000L, config.heartbeatIntervalMs)
        assertEquals("https://agent-host.example/eliza", config.elizaOsUrl)
        // 9 is stored as 3, and 2 minutes as 120000 ms. The fresh instances below show the values
        // were persisted, not only held in memory.
        config.riskLevel = 9
        config.heartbeatIntervalMinutes = 2
        assertEquals(3, DissipativeConfig(context).riskLevel)
        assertEquals(120_000L, DissipativeConfig(context).heartbeatIntervalMs)
    }

    @Test
    fun alertServiceRunsInTheForegroundAndPublishesFiredAlerts() = runBlocking {
        val controller = Robolectric.buildService(ProAIAgentService::class.java).create()
        val service = controller.get()
        // isRunning is a static flow: create sets it and destroy clears it, and the test checks
        // both.
        assertTrue(ProAIAgentService.isRunning.value)
        assertEquals(4701, shadowOf(service).lastForegroundNotificationId)

        val alert = AgentAlert(title = "Price Alert: BTC", message = "BTC is now 1", type = AlertType.PRICE_TARGET, symbol = "BTC", data = emptyMap())
        // Subscribes before the alert fires; yield lets the collector start first, so an alert
        // emitted without replay is not missed.
        val received = async { withTimeout(5_000) { ProAIAgentService.alerts.first() } }
        yield()
        service.fireAlert(alert)
        assertEquals(alert, received.await())
        val nm = context.getSystemService(NotificationManager::class.java)
        val deadline = System.currentTimeMillis() + 5_000
        // The notification is posted asynchronously, so this polls every 20 ms for up to 5
        // seconds.
        while (shadowOf(nm).allNotifications.none { it.channelId == "proai_alert_channel" } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(shadowOf(nm).allNotifications.any { it.channelId == "proai_alert_channel" })

        controller.destroy()
        assertFalse(ProAIAgentService.isRunning.value)
    }

    @Test
    fun strategyTriggerAlertsOnceEachTimeTheStatusChangesToStopped() = runBlocking {
        // The server lambda reads status on every request, so each checkAlerts pass sees the value
        // set just before it.
        var status = "stopped"
        HttpsTunnelServer { MockResponse().setBody("""{"data":{"status":"$status"}}""") }.use {
            // Not created, so the service's own 30-second loop doesn't run a pass of its own.
            val service = Robolectric.buildService(ProAIAgentService::class.java).get()
            val fired = mutableListOf<AgentAlert>()
            // UNDISPATCHED runs the collector up to its first suspension at once, so it is
            // subscribed before the first check.
            val collector = launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
                ProAIAgentService.alerts.collect { synchronized(fired) { fired += it } }
            }
            service.addAlert(AlertConfig.StrategyTrigger(7, "Grid"))
            // The statuses go stopped, stopped, running, stopped. Only the first stopped and the
            // one after running count as changes, so two alerts are expected.
            for (next in listOf("stopped", "stopped", "running", "stopped")) { status = next; service.checkAlerts() }
            withTimeout(5_000) { while (synchronized(fired) { fired.size } < 2) delay(20) }
            // The extra 300 ms lets any late third alert arrive before the count is asserted.
            delay(300)
            collector.cancel()
            assertEquals(2, synchronized(fired) { fired.size })
        }
    }
}
