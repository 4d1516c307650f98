/*
 * Routes each chat turn to either a loaded local model or a cloud chat endpoint and keeps one
 * shared conversation history for both routes. Both chat and chatStream record the user turn
 * first, then choose the local route only when local use is configured and the bridge reports a
 * loaded model. Otherwise they pick a provider through APIKeyManager, falling back to the legacy
 * URL, key and model. A system prompt with wallet data, plus chain data on the suspend path, goes
 * before the trimmed history. The assistant reply is appended once it is complete.
 */
package org.callavia.phoneos.agent.orchestrator

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import org.callavia.phoneos.agent.cloud.ChatMessage
import org.callavia.phoneos.agent.cloud.CloudInferenceEngine
import org.callavia.phoneos.agent.cloud.StreamEvent
import org.callavia.phoneos.agent.local.LlamaCppBridge
import org.callavia.phoneos.agent.provider.APIKeyManager
import org.callavia.phoneos.agent.provider.ApiProvider
import org.callavia.phoneos.agent.provider.Capability
import org.callavia.phoneos.agent.provider.ProviderType
import org.callavia.phoneos.blockchain.data.Web3Repository
import org.callavia.phoneos.core.Constants
import org.callavia.phoneos.wallet.data.WalletRepository

/**
 * Central coordinator of the agent system.
 *
 * Orchestrates between cloud and local inference engines,
 * injects chain context into system prompts, manages conversation history,
 * and provides a unified chat interface for the rest of the app.
 */
@Singleton
class AgentOrchestrator @Inject constructor(
    private val cloudEngine: CloudInferenceEngine,
    private val localBridge: LlamaCppBridge,
    private val apiKeyManager: APIKeyManager,
    private val web3Repository: Web3Repository,
    private val walletRepository: WalletRepository,
) {
    companion object {
        /**
         * Caps how many stored messages are sent with each request on both routes; the stored list
         * itself is only emptied by clearHistory.
         */
        private const val MAX_HISTORY_MESSAGES = 20
    }

    /**
     * Set only through configure; the local route is taken only if this is true and the bridge
     * also reports a loaded model at call time.
     */
    private var useLocalModel = false
    /**
     * Shared by every chat path, so turns from streaming and non-streaming calls interleave in one
     * ordered list of user and assistant messages.
     */
    private val conversationHistory = mutableListOf<ChatMessage>()

    // Legacy fallback config (used if no cloud provider is selected)
    private var legacyApiUrl: String = "https://api.openai.com/v1"
    private var legacyApiKey: String = ""
    private var legacyModel: String = "gpt-4o"

    /**
     * Replaces all four settings at once, so any argument left out resets that setting to its
     * default rather than keeping the earlier value.
     */
    fun configure(
        useLocal: Boolean = false,
        apiUrl: String = "https://api.openai.com/v1",
        apiKey: String = "",
        model: String = "gpt-4o",
    ) {
        useLocalModel = useLocal
        legacyApiUrl = apiUrl
        legacyApiKey = apiKey
        legacyModel = model
    }

    /**
     * Returns null when the local route applies; resolveCloudParams treats a null provider as a
     * request for the legacy settings.
     */
    private fun resolveProvider(capability: Capability = Capability.GENERAL): ApiProvider? {
        return if (useLocalModel && localBridge.isLoaded()) {
            null
        } else {
            apiKeyManager.selectProvider(capability)
        }
    }

    suspend fun chat(
        userMessage: String,
        capability: Capability = Capability.GENERAL,
    ): String {
        // The prompt is built before the user turn is stored, and the cloud message list is
        // assembled later from history, so the new turn appears after the system prompt.
        val systemPrompt = buildSystemPrompt()
        conversationHistory.add(ChatMessage.user(userMessage))

        return if (useLocalModel && localBridge.isLoaded()) {
            chatLocal(systemPrompt, userMessage)
        } else {
            val provider = resolveProvider(capability)
            chatCloud(systemPrompt, provider)
        }
    }

    fun chatStream(
        userMessage: String,
        capability: Capability = Capability.GENERAL,
    ): Flow<String> {
        conversationHistory.add(ChatMessage.user(userMessage))

        return if (useLocalModel && localBridge.isLoaded()) {
            streamLocal(userMessage)
        } else {
            val provider = resolveProvider(capability)
            streamCloud(provider)
        }
    }

    /**
     * A response with no choices, or no message content, yields an empty reply, and that empty
     * reply is still stored as an assistant turn.
     */
    private suspend fun chatCloud(systemPrompt: String, provider: ApiProvider?): String {
        val (url, key, model) = resolveCloudParams(provider)
        val messages = buildCloudMessages(systemPrompt)
        val response = cloudEngine.chat(
            messages,
            url,
            key,
            model,
        )
        val assistantMessage = response.choices.firstOrNull()?.message?.content ?: ""
        conversationHistory.add(ChatMessage.assistant(assistantMessage))
        return assistantMessage
    }

    /**
     * Uses the synchronous prompt because it is not a suspend function. The user turn is already
     * stored by chatStream when this is called, not when the flow is collected.
     */
    private fun streamCloud(provider: ApiProvider?): Flow<String> {
        // Build system prompt synchronously for streaming path
        val systemPrompt = buildSystemPromptSync()
        val messages = buildCloudMessages(systemPrompt)
        val responseBuilder = StringBuilder()
        val (url, key, model) = resolveCloudParams(provider)

        // An Error event throws and ends collection. onCompletion still runs, so any text received
        // before the error is saved as an assistant turn. Done emits an empty string to the
        // collector.
        return cloudEngine.chatStream(
            messages,
            url,
            key,
            model,
        ).map { event ->
            when (event) {
                is StreamEvent.Content -> {
                    responseBuilder.append(event.text)
                    event.text
                }
                is StreamEvent.Error -> throw RuntimeException(event.message)
                is StreamEvent.Done -> ""
            }
        }.onCompletion {
            // A stream that produced no text, for example one that failed at once, adds no
            // assistant turn, so the history may hold two user turns in a row.
            if (responseBuilder.isNotEmpty()) {
                conversationHistory.add(
                    ChatMessage.assistant(responseBuilder.toString())
                )
            }
        }
    }

    /**
     * Same event handling and history update as streamCloud, but sends the caller's message list
     * unchanged instead of building one from history.
     */
    private fun streamCloudWithProvider(
        messages: List<ChatMessage>,
        provider: ApiProvider?,
    ): Flow<String> {
        val responseBuilder = StringBuilder()
        val (url, key, model) = resolveCloudParams(provider)

        return cloudEngine.chatStream(
            messages,
            url,
            key,
            model,
        ).map { event ->
            when (event) {
                is StreamEvent.Content -> {
                    responseBuilder.append(event.text)
                    event.text
                }
                is StreamEvent.Error -> throw RuntimeException(event.message)
                is StreamEvent.Done -> ""
            }
        }.onCompletion {
            if (responseBuilder.isNotEmpty()) {
                conversationHistory.add(
                    ChatMessage.assistant(responseBuilder.toString())
                )
            }
        }
    }

    /**
     * Only a non-null provider whose type is not LOCAL supplies its own URL, key and model. A
     * LOCAL provider is handled like null and gets the three legacy values.
     */
    private fun resolveCloudParams(provider: ApiProvider?): Triple<String, String, String> {
        return if (provider != null && provider.type != ProviderType.LOCAL) {
            Triple(provider.apiUrl, provider.apiKey, provider.model)
        } else {
            Triple(legacyApiUrl, legacyApiKey, legacyModel)
        }
    }

    /**
     * Rebuilds (user, assistant) pairs for the local prompt. dropLast(1) removes the user message
     * that chat() just added, since buildPrompt receives it separately; as on the cloud path, only
     * the last MAX_HISTORY_MESSAGES messages before it are kept. zipWithNext() pairs each
     * user turn with the message after it: [u1, a1, u2, a2, u3] gives (u1, a1), (u2, a2). A user
     * turn with no reply is skipped, so [u1, u2, a2, u3] gives (u2, a2).
     */
    private fun localHistory(): List<Pair<String, String>> = conversationHistory
        .dropLast(1)
        .takeLast(MAX_HISTORY_MESSAGES)
        .zipWithNext()
        .filter { it.first.role == "user" && it.second.role == "assistant" }
        .map { it.first.content to it.second.content }

    /**
     * The bridge builds the prompt from the system text, the new user message and the pairs from
     * localHistory. The generated text is stored as-is.
     */
    private suspend fun chatLocal(systemPrompt: String, userMessage: String): String {
        val history = localHistory()
        val prompt = localBridge.buildPrompt(systemPrompt, userMessage, history)
        val response = localBridge.generate(prompt)
        conversationHistory.add(ChatMessage.assistant(response))
        return response
    }

    /**
     * onCompletion sits before map, but each token passes through map as it is emitted, so the
     * builder already holds the full text when completion fires.
     */
    private fun streamLocal(userMessage: String): Flow<String> {
        val systemPrompt = buildSystemPromptSync()
        val history = localHistory()
        val prompt = localBridge.buildPrompt(systemPrompt, userMessage, history)
        val responseBuilder = StringBuilder()
        return localBridge.generateStream(prompt)
            .onCompletion {
                if (responseBuilder.isNotEmpty()) {
                    conversationHistory.add(
                        ChatMessage.assistant(responseBuilder.toString())
                    )
                }
            }
            .map { token ->
                responseBuilder.append(token)
                token
            }
    }

    /**
     * With 25 stored messages, the list is the system prompt plus messages 6 to 25, 21 entries in
     * all; the newest user turn is always among them.
     */
    private fun buildCloudMessages(systemPrompt: String): List<ChatMessage> {
        val messages = mutableListOf<ChatMessage>()
        messages.add(ChatMessage.system(systemPrompt))
        messages.addAll(conversationHistory.takeLast(MAX_HISTORY_MESSAGES))
        return messages
    }

    /**
     * Builds the system prompt by injecting chain context
     * from [Web3Repository] (epoch info) and [WalletRepository] (wallet state).
     */
    private suspend fun buildSystemPrompt(): String {
        val sb = StringBuilder(Constants.AGENT_SYSTEM_PROMPT)
        sb.appendLine()
        sb.appendLine()

        // If isConnected or getCurrentEpoch throws, the chain section becomes a single notice and
        // the chat goes ahead. When the node is simply not connected, the section is left out with
        // no notice.
        try {
            if (web3Repository.isConnected()) {
                val epoch = web3Repository.getCurrentEpoch()
                sb.appendLine("Live Chain Data:")
                sb.appendLine("- Current Block: ${epoch.currentBlock}")
                sb.appendLine("- Current Epoch: ${epoch.currentEpoch}")
                sb.appendLine("- Epoch Progress: ${epoch.progressPercent}%")
                sb.appendLine("- Blocks Remaining in Epoch: ${epoch.blocksRemaining}")
            }
        } catch (e: Exception) {
            sb.appendLine("Chain data unavailable - node may be disconnected.")
        }

        // A balance failure is reported inline, under the address, so the address still reaches
        // the model.
        val address = walletRepository.getWalletAddress()
        if (address != null) {
            sb.appendLine()
            sb.appendLine("User Wallet: $address")
            try {
                if (web3Repository.isConnected()) {
                    val balance = web3Repository.getBalance(address)
                    sb.appendLine("Balance: ${balance.formattedBalance}")
                    sb.appendLine("Pending Rewards: ${balance.formattedRewards}")
                }
            } catch (e: Exception) {
                sb.appendLine("Balance: unavailable")
            }
        } else {
            sb.appendLine()
            sb.appendLine("No wallet connected. Suggest the user set up a wallet.")
        }

        return sb.toString()
    }

    /**
     * Synchronous system prompt builder for the streaming path.
     * Only the wallet address is added; chain data is omitted.
     */
    private fun buildSystemPromptSync(): String {
        // Unlike the suspend builder, no blank lines are added unless an address exists, and no
        // balance or chain lines are ever added.
        val sb = StringBuilder(Constants.AGENT_SYSTEM_PROMPT)

        val address = walletRepository.getWalletAddress()
        if (address != null) {
            sb.appendLine()
            sb.appendLine("User Wallet: $address")
        }

        return sb.toString()
    }

    fun clearHistory() {
        conversationHistory.clear()
    }

    /**
     * Returns a copy, so callers cannot change the stored history, and later turns do not show up
     * in a list already returned.
     */
    val history: List<ChatMessage>
        get() = conversationHistory.toList()

    val isLocalModelAvailable: Boolean
        get() = localBridge.isLoaded()

    /**
     * Loading alone does not route chats locally; configure must also have been called with
     * useLocal set to true.
     */
    suspend fun loadLocalModel(modelPath: String): Boolean {
        return localBridge.loadModel(modelPath)
    }

    suspend fun unloadLocalModel() {
        localBridge.unloadModel()
    }

    /**
     * True if a default provider exists or a non-blank legacy key was set through configure. It
     * does not check whether the local model is loaded.
     */
    fun hasCloudProvider(): Boolean =
        apiKeyManager.getDefaultProvider() != null || legacyApiKey.isNotBlank()
}
