/*
 * Runs the real ChatScreen and ChatViewModel with a cloud provider that points at a local
 * MockWebServer, plus a second server that serves the local model file. viewModel stores provider
 * "first" through APIKeyManager before building the orchestrator, so every message goes to llm
 * unless a test changes the default. Each reply is an OpenAI-style event stream built by sse.
 * Tests type into the single text field, tap labelled buttons, and then wait on the semantics
 * tree, because replies and downloads finish off the main thread.
 */
package org.callavia.phoneos.ui.screen

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.callavia.phoneos.R
import org.callavia.phoneos.agent.cloud.CloudInferenceEngine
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
import org.callavia.phoneos.testing.routedClient
import org.callavia.phoneos.wallet.Web3jRegistry
import org.callavia.phoneos.wallet.data.WalletRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The LLM is a local server stored as the user's provider (`api_providers_v1`) through APIKeyManager. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * The rig supplies the Robolectric context and a wallet manager. It is shut down with both
     * servers after each test.
     */
    private val rig = ExchangeTestRig()
    private val context = rig.context
    /**
     * llm plays the chat API, and file serves model downloads through a routed client.
     */
    private val llm = MockWebServer()
    private val file = MockWebServer()

    @After
    fun stop() {
        llm.shutdown()
        file.shutdown()
        rig.shutdown()
    }

    private fun MockWebServer.apiUrl() = url("/v1").toString().trimEnd('/')

    /**
     * Each chunk becomes one delta event, and the stream ends with [DONE]. sse("Hel", "lo")
     * therefore streams two events, which the bubble joins into "Hello".
     */
    private fun sse(vararg chunks: String) = MockResponse().setHeader("Content-Type", "text/event-stream").setBody(
        chunks.joinToString("") { "data: {\"choices\":[{\"delta\":{\"content\":\"$it\"}}]}\n\n" } + "data: [DONE]\n\n"
    )

    private fun viewModel(): ChatViewModel {
        val keys = APIKeyManager(context)
        keys.addProvider(ApiProvider(name = "first", type = ProviderType.OPENAI, apiUrl = llm.apiUrl(), apiKey = "sk-test", model = "gpt-test"))
        // Only the provider store and the download manager point at local servers here.
        val orchestrator = AgentOrchestrator(CloudInferenceEngine(OkHttpClient()), LlamaCppBridge(context), keys,
            Web3Repository(Web3jRegistry(OkHttpClient())), WalletRepository(context, KeyStoreManager(), rig.walletManager))
        return ChatViewModel(context, orchestrator, ScreenAnalyzer(OkHttpClient()), ScreenCaptureManager(context),
            ModelDownloadManager(context, file.routedClient()), keys)
    }

    private fun send(text: String) {
        // The screen has one text field, found by its set-text action.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText(context.getString(R.string.action_send)).performClick()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun sentMessageStreamsTheReplyIntoABubbleAndClearResetsTheChat() {
        llm.enqueue(sse("Hel", "lo"))
        val vm = viewModel()
        compose.setContent { ChatScreen(viewModel = vm) }

        send("hi")

        waitForText("Hello")
        val request = llm.takeRequest().body.readUtf8()
        // The user's text must appear as a content field in the request sent to the provider.
        assertTrue(request, request.contains("\"content\":\"hi\""))
        compose.onNodeWithText(context.getString(R.string.clear_chat)).performClick()
        // Clearing removes the streamed bubble and brings back the welcome text.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Hello").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText(context.getString(R.string.chat_welcome)).assertExists()
    }

    @Test
    fun screenAssistantWithoutScreenCaptureStopsWithAMessage() {   // error path
        val vm = viewModel()
        compose.setContent { ChatScreen(viewModel = vm) }

        // The only toggle turns on the screen assistant. With no capture running, the message must
        // stop before any LLM call.
        compose.onNode(isToggleable()).performClick()
        send("open settings")

        waitForText(context.getString(R.string.chat_err_screen_capture_inactive))
        assertEquals(0, llm.requestCount)
        // The loading flag must also fall back, so the input is usable again.
        compose.waitUntil(5_000) { !vm.isLoading.value }
    }

    @Test
    fun modelIsDownloadedFromTheCardAndDeletedAgain() {
        file.enqueue(MockResponse().setBody("GGUF-model-bytes"))
        val vm = viewModel()
        compose.setContent { ChatScreen(viewModel = vm) }
        // Where the download manager writes the model inside app storage.
        val model = File(context.filesDir, "models/qwen2-0.5b-instruct-q4_k_m.gguf")

        // Tapping the card's use-local-model button starts the download from the file server.
        compose.onNodeWithContentDescription(context.getString(R.string.settings_use_local_model)).performClick()

        waitForText(context.getString(R.string.common_completed))
        assertEquals("GGUF-model-bytes", model.readText())
        // Clearing deletes the file, and the card offers the download again.
        compose.onNodeWithContentDescription(context.getString(R.string.action_clear)).performClick()
        compose.waitUntil(5_000) {
            compose.onAllNodesWithContentDescription(context.getString(R.string.settings_use_local_model)).fetchSemanticsNodes().isNotEmpty()
        }
        assertFalse(model.exists())
    }

    @Test
    fun providerChangesRouteTheNextMessage() {
        // @After does not cover this server, so it is shut down at the end of the test.
        val second = MockWebServer().apply { enqueue(sse("from second")) }
        llm.enqueue(sse("from first"))
        val vm = viewModel()
        compose.setContent { ChatScreen(viewModel = vm) }
        val first = vm.apiKeyManager.providers.value.single()

        // Added as default, the second provider takes the first message.
        vm.addProvider(ApiProvider(name = "second", type = ProviderType.OPENAI, apiUrl = second.apiUrl(), apiKey = "sk-2", model = "m2", isDefault = true))
        send("one")
        waitForText("from second")

        // Setting the first provider back as default routes the next message to llm, so second
        // sees exactly one request.
        vm.setDefaultProvider(first.id)
        send("two")
        waitForText("from first")
        assertEquals(1, second.requestCount)
        // A fresh APIKeyManager reads both providers back in the order added, so the changes were
        // stored and not only held in memory.
        assertEquals(listOf("first", "second"), APIKeyManager(context).providers.value.map { it.name })
        second.shutdown()
    }
}
