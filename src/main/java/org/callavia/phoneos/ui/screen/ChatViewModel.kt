/*
 * A Hilt view model that backs a chat screen. It holds the message list, a loading flag, a
 * screen-assistant switch and an agent status line as state flows. Each user message becomes
 * either a streamed chat reply or a loop that captures the screen, asks the screen analyzer for a
 * plan and executes it. At construction it applies the saved AI settings, loads an already
 * downloaded local model, and watches the download state so that a model is loaded once its
 * download finishes. The loading flag lets only one reply or agent run start at a time, and the
 * stored agent job is what toggling, clearing and new tasks cancel.
 */
package org.callavia.phoneos.ui.screen

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.callavia.phoneos.R
import org.callavia.phoneos.agent.local.DownloadState
import org.callavia.phoneos.agent.local.ModelDownloadManager
import org.callavia.phoneos.agent.orchestrator.AgentOrchestrator
import org.callavia.phoneos.agent.provider.APIKeyManager
import org.callavia.phoneos.agent.provider.ApiProvider
import org.callavia.phoneos.core.Constants
import org.callavia.phoneos.openclaw.service.OpenClawAccessibilityService
import org.callavia.phoneos.openclaw.service.ScreenCaptureManager
import org.callavia.phoneos.openclaw.vision.ScreenAnalyzer

@HiltViewModel
class ChatViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val orchestrator: AgentOrchestrator,
    private val screenAnalyzer: ScreenAnalyzer,
    private val screenCaptureManager: ScreenCaptureManager,
    private val modelDownloadManager: ModelDownloadManager,
    val apiKeyManager: APIKeyManager
) : ViewModel() {

    /**
     * The same preference file supplies the AI settings and stores the loaded local model path and
     * the local-model flag.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("callavia_ai_settings", Context.MODE_PRIVATE)

    /**
     * The list starts with the welcome message, and clearHistory puts back only that message.
     */
    private val _messages = MutableStateFlow<List<ChatMessageUi>>(listOf(welcomeMessage()))
    val messages: StateFlow<List<ChatMessageUi>> = _messages.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /** When true, the next message is routed through the agent task loop */
    private val _isScreenAssistantMode = MutableStateFlow(false)
    val isScreenAssistantMode: StateFlow<Boolean> = _isScreenAssistantMode.asStateFlow()

    /** Status text shown while the agent is working */
    private val _agentStatus = MutableStateFlow("")
    val agentStatus: StateFlow<String> = _agentStatus.asStateFlow()

    /**
     * Kept so that toggling the mode off, clearing history or starting a new task can cancel a
     * running agent loop.
     */
    private var screenAgentJob: Job? = null

    /**
     * Lets startModelDownload ignore repeated taps while a download coroutine is still active.
     */
    private var downloadJob: Job? = null

    /**
     * Eager sharing starts collecting at construction and keeps collecting for the life of
     * viewModelScope, and seeding with currentState gives the UI a value at once.
     */
    val downloadState: StateFlow<DownloadState> = modelDownloadManager.downloadState
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Eagerly, modelDownloadManager.currentState)

    /**
     * Both loading helpers only launch coroutines, so init returns without waiting for a model to
     * load.
     */
    init {
        // Load saved configuration
        configureFromSettings()

        // Auto-load local model if downloaded
        checkAndLoadLocalModel()

        // Observe download completion to load the model
        observeDownloadCompletion()
    }

    /**
     * Read saved configuration and apply it to the orchestrator and the screen analyzer.
     */
    fun configureFromSettings() {
        // Each read falls back to a default when the key is absent, and the elvis operator also
        // covers a null result from getString.
        val apiUrl = prefs.getString("ai_api_url", "https://api.openai.com/v1") ?: "https://api.openai.com/v1"
        val apiKey = prefs.getString("ai_api_key", "") ?: ""
        val model = prefs.getString("ai_model", "gpt-4o") ?: "gpt-4o"
        val useLocal = prefs.getBoolean("use_local_model", false)

        // Only the orchestrator receives the local-model flag, while the screen analyzer always
        // gets the API URL, key and model.
        orchestrator.configure(useLocal, apiUrl, apiKey, model)
        screenAnalyzer.configure(apiUrl, apiKey, model)
    }

    private fun checkAndLoadLocalModel() {
        // The presence check runs synchronously and the load runs in a coroutine, and the path is
        // saved only when loading succeeds.
        if (modelDownloadManager.isModelDownloaded()) {
            viewModelScope.launch {
                val modelPath = modelDownloadManager.getModelPath()
                val loaded = orchestrator.loadLocalModel(modelPath)
                if (loaded) {
                    prefs.edit().putString("local_model_path", modelPath).apply()
                }
            }
        }
    }

    private fun observeDownloadCompletion() {
        viewModelScope.launch {
            // This collection only stops when viewModelScope is cancelled, so every Complete state
            // it receives triggers another load attempt.
            modelDownloadManager.downloadState.collect { state ->
                if (state is DownloadState.Complete) {
                    val loaded = orchestrator.loadLocalModel(state.modelPath)
                    if (loaded) {
                        prefs.edit().putString("local_model_path", state.modelPath).apply()
                    }
                }
            }
        }
    }

    fun startModelDownload() {
        // The comparison with true also covers the case where no download has started yet and the
        // job is null.
        if (downloadJob?.isActive == true) return
        downloadJob = viewModelScope.launch {
            modelDownloadManager.startDownload()
        }
    }

    fun cancelModelDownload() {
        downloadJob?.cancel()
        // Resetting to idle right after cancelling puts the shared download state back to idle
        // straight away, without waiting for the cancelled job to finish.
        modelDownloadManager.resetToIdle()
    }

    fun deleteLocalModel() {
        viewModelScope.launch {
            // The model is unloaded before its files are deleted, and then the saved path is
            // removed.
            orchestrator.unloadLocalModel()
            modelDownloadManager.deleteModel()
            prefs.edit().remove("local_model_path").apply()
            // If local model was the selected mode, reset to default
            if (prefs.getBoolean("use_local_model", false)) {
                prefs.edit().putBoolean("use_local_model", false).apply()
                configureFromSettings()
            }
        }
    }

    fun toggleScreenAssistantMode() {
        // Switching off cancels the agent loop and resets loading and status at once, so a new
        // message can be sent immediately. Switching on only sets the flag, which the next
        // sendMessage reads.
        if (_isScreenAssistantMode.value) {
            screenAgentJob?.cancel()
            _isScreenAssistantMode.value = false
            _agentStatus.value = ""
            _isLoading.value = false
        } else {
            _isScreenAssistantMode.value = true
        }
    }

    fun sendMessage(text: String) {
        // Blank input such as spaces only is dropped, and so is any message sent while a reply or
        // agent run is in progress.
        if (text.isBlank() || _isLoading.value) return

        val userMessage = ChatMessageUi(
            id = "user_${System.currentTimeMillis()}",
            text = text,
            isUser = true,
            timestamp = System.currentTimeMillis()
        )

        _messages.value = _messages.value + userMessage

        // The mode is read at send time, so toggling it later does not reroute a message that is
        // already being handled.
        if (_isScreenAssistantMode.value) {
            startScreenAgentTask(text)
        } else {
            sendNormalMessage(text)
        }
    }

    private fun sendNormalMessage(text: String) {
        _isLoading.value = true

        // A placeholder reply with empty text and the streaming flag set is added first, and later
        // updates find it by this id.
        val aiId = "ai_${System.currentTimeMillis()}"
        _messages.value = _messages.value + ChatMessageUi(
            id = aiId, text = "", isUser = false, timestamp = System.currentTimeMillis(), isStreaming = true
        )

        viewModelScope.launch {
            try {
                val sb = StringBuilder()
                // Each non-empty chunk is appended, and the whole text so far replaces the
                // placeholder's text. For example, the chunks "Hel" and "lo" show as "Hel" and
                // then "Hello".
                orchestrator.chatStream(text).collect { chunk ->
                    if (chunk.isNotEmpty()) {
                        sb.append(chunk)
                        val currentText = sb.toString()
                        _messages.value = _messages.value.map {
                            if (it.id == aiId) it.copy(text = currentText) else it
                        }
                    }
                }
                // Runs only after the stream completes normally and clears the streaming flag.
                _messages.value = _messages.value.map {
                    if (it.id == aiId) it.copy(isStreaming = false) else it
                }
            } catch (e: Exception) {
                // Any failure replaces the partial reply with a formatted error and uses the
                // unknown-error string when the exception has no message.
                val errorText = context.getString(R.string.chat_err_fmt, e.message ?: context.getString(R.string.proai_unknown_error))
                _messages.value = _messages.value.map {
                    if (it.id == aiId) it.copy(text = errorText, isStreaming = false) else it
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Run the screen agent task loop: capture → AI vision → parse → execute → repeat.
     * The agent continues until the AI signals "done" or "failed", or max actions reached.
     */
    private fun startScreenAgentTask(goal: String) {
        // A new task first cancels any earlier agent job, so only one loop can drive the screen.
        screenAgentJob?.cancel()
        _isLoading.value = true
        _agentStatus.value = context.getString(R.string.chat_status_preparing)

        screenAgentJob = viewModelScope.launch {
            try {
                // Check prerequisites
                if (!screenCaptureManager.isActive) {
                    addAssistantMessage(context.getString(R.string.chat_err_screen_capture_inactive))
                    // Returning early still runs the finally block, so loading and status are
                    // reset.
                    return@launch
                }
                if (OpenClawAccessibilityService.getInstance() == null) {
                    addAssistantMessage(context.getString(R.string.chat_err_accessibility_inactive))
                    return@launch
                }

                addAssistantMessage(context.getString(R.string.chat_screen_helper_started_fmt, goal))

                val maxActions = Constants.MAX_ACTIONS_PER_TASK
                // The counter counts loop rounds, and one round may execute several actions from a
                // single plan.
                var actionCount = 0

                while (actionCount < maxActions) {
                    // 1. Capture screen
                    _agentStatus.value = context.getString(R.string.chat_status_screenshot_fmt, actionCount + 1)
                    val bitmap = screenCaptureManager.captureAndScale(1024, 1024)

                    if (bitmap == null) {
                        addAssistantMessage(context.getString(R.string.chat_screenshot_failed_stop))
                        break
                    }

                    // 2. Get accessibility hierarchy
                    _agentStatus.value = context.getString(R.string.chat_status_analyzing)
                    val accService = OpenClawAccessibilityService.getInstance()
                    // The service is fetched again because it may have gone since the prerequisite
                    // check, and an empty hierarchy is used in that case.
                    val hierarchy = accService?.getScreenHierarchy() ?: emptyList()

                    // 3. Analyze screen
                    val plan = screenAnalyzer.analyzeScreen(bitmap, goal, hierarchy)
                    // The bitmap is recycled once the analysis returns, so it must not be used
                    // after this line.
                    bitmap.recycle()

                    // 4. Show AI observation and reasoning
                    addAssistantMessage(context.getString(R.string.chat_observe_reasoning_fmt, plan.observation, plan.reasoning))

                    // 5. Check if task is complete or failed
                    val firstAction = plan.actions.firstOrNull()
                    // Only the first action is checked for done or failed. An empty plan gives
                    // null, which matches neither, so the plan is executed and the round still
                    // counts.
                    if (firstAction?.action == "done") {
                        addAssistantMessage(context.getString(R.string.chat_task_complete_fmt, firstAction.description))
                        break
                    }
                    if (firstAction?.action == "failed") {
                        addAssistantMessage(context.getString(R.string.chat_task_failed_fmt, firstAction.description))
                        break
                    }

                    // 6. Execute actions
                    _agentStatus.value = context.getString(R.string.chat_status_executing)
                    val results = screenAnalyzer.executeActionPlan(plan)

                    // 7. Report results
                    val resultText = results.joinToString("\n") { r ->
                        if (r.success) "  ✓ ${r.message}" else "  ✗ ${r.message}"
                    }
                    addAssistantMessage(context.getString(R.string.chat_execute_fmt, resultText))

                    // The counter is increased only after execution, so the done and failed breaks
                    // leave it below the limit.
                    actionCount++

                    // Pause between actions
                    delay(1500)
                }

                // This is true only when the loop ran out of rounds, because every break happens
                // while the count is still below the limit.
                if (actionCount >= maxActions) {
                    addAssistantMessage(context.getString(R.string.chat_max_actions_fmt, maxActions))
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled run is not reported as an error in
                // the chat, and the finally block still resets the state.
                throw e
            } catch (e: Exception) {
                addAssistantMessage(context.getString(R.string.chat_helper_error_fmt, e.message ?: context.getString(R.string.proai_unknown_error)))
            } finally {
                _isLoading.value = false
                _agentStatus.value = ""
            }
        }
    }

    /**
     * Several assistant messages can be added within one millisecond, so a random suffix from 0 to
     * 9999 makes a clash between their ids unlikely.
     */
    private fun addAssistantMessage(content: String) {
        _messages.value = _messages.value + ChatMessageUi(
            id = "ai_${System.currentTimeMillis()}_${(0..9999).random()}",
            text = content,
            isUser = false,
            timestamp = System.currentTimeMillis()
        )
    }

    /**
     * Each of these provider changes re-applies the saved settings after updating apiKeyManager.
     */
    fun addProvider(provider: ApiProvider) {
        apiKeyManager.addProvider(provider)
        configureFromSettings()
    }

    fun updateProvider(provider: ApiProvider) {
        apiKeyManager.updateProvider(provider)
        configureFromSettings()
    }

    fun removeProvider(id: String) {
        apiKeyManager.removeProvider(id)
    }

    fun setDefaultProvider(id: String) {
        apiKeyManager.setDefault(id)
        configureFromSettings()
    }

    fun clearHistory() {
        // Cancels the agent loop, resets the flags, clears the orchestrator's history and replaces
        // the list with a new welcome message.
        screenAgentJob?.cancel()
        _isLoading.value = false
        _agentStatus.value = ""
        orchestrator.clearHistory()
        _messages.value = listOf(welcomeMessage())
    }

    private fun welcomeMessage(): ChatMessageUi {
        // The fixed id "welcome" is reused every time the history is reset.
        return ChatMessageUi(
            id = "welcome",
            text = context.getString(R.string.chat_welcome),
            isUser = false,
            timestamp = System.currentTimeMillis()
        )
    }
}
