package org.callavia.phoneos.agent.local

import android.app.ActivityManager
import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import org.callavia.phoneos.core.Constants

/**
 * JNI bridge to llama.cpp native library.
 *
 * Provides on-device LLM inference through the native library libllama_bridge.so.
 */
@Singleton
class LlamaCppBridge @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    companion object {
        // Native library loading; a missing library is ignored here
        init {
            try {
                System.loadLibrary("llama_bridge")
            } catch (e: UnsatisfiedLinkError) {
                // Native library not available — calls into it will fail at runtime
            }
        }
    }

    private var modelPtr: Long = 0L
    private var contextPtr: Long = 0L
    private var isModelLoaded = false

    /** Callback for streaming token generation */
    fun interface TokenCallback {
        fun onToken(token: String): Boolean
    }

    /**
     * Initialize the llama.cpp backend.
     */
    suspend fun initialize(): Boolean = withContext(Dispatchers.IO) {
        try {
            // A second loadLibrary call for a library this class loader has already loaded has no
            // effect. A missing library or native symbol yields false here instead of an error.
            System.loadLibrary("llama_bridge")
            nativeInit()
        } catch (e: UnsatisfiedLinkError) {
            false
        }
    }

    /**
     * Check if device has enough memory to load a model.
     */
    fun hasEnoughMemoryForModel(minMbRequired: Long = 512): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        val memInfo = android.app.ActivityManager.MemoryInfo()
        am.getMemoryInfo(memInfo)
        // Integer division truncates, e.g. 3,221,225,472 bytes gives 3072 MB.
        val availableMb = memInfo.availMem / (1024 * 1024)
        return availableMb >= minMbRequired
    }

    /**
     * Load a GGUF model from the given file path.
     *
     * @param modelPath Full path to the GGUF model file
     * @param contextSize Maximum context window size
     * @param threads Number of CPU threads to use
     * @return true if model loaded successfully
     */
    suspend fun loadModel(
        modelPath: String,
        contextSize: Int = Constants.LOCAL_CONTEXT_SIZE,
        threads: Int = Constants.LOCAL_INFERENCE_THREADS,
    ): Boolean = withContext(Dispatchers.IO) {
        // This check runs before any unload, so when memory is short the current model stays
        // loaded and usable.
        if (!hasEnoughMemoryForModel(512)) {
            return@withContext false
        }

        try {
            // Unload previous model if any
            if (isModelLoaded) {
                unloadModel()
            }

            modelPtr = nativeLoadModel(modelPath, contextSize, threads)
            if (modelPtr == 0L) return@withContext false

            contextPtr = nativeCreateContext(modelPtr, contextSize)
            // When context creation fails, the new model is freed so no half-loaded state remains
            // and isModelLoaded stays false.
            if (contextPtr == 0L) {
                nativeFreeModel(modelPtr)
                modelPtr = 0L
                return@withContext false
            }

            // Set only after both pointers are non-zero; every require(isModelLoaded) check relies
            // on this.
            isModelLoaded = true
            true
        } catch (e: Exception) {
            // UnsatisfiedLinkError is an Error, not an Exception, so it is not caught here.
            false
        }
    }

    /**
     * Generate a response from the loaded model.
     *
     * @param prompt Full prompt including system + conversation context
     * @return Generated text
     */
    suspend fun generate(
        prompt: String,
        maxTokens: Int = Constants.DEFAULT_MAX_TOKENS,
        temperature: Float = Constants.DEFAULT_TEMPERATURE,
        topP: Float = 0.9f,
        topK: Int = 40,
        repeatPenalty: Float = 1.1f,
    ): String = withContext(Dispatchers.IO) {
        // Throws IllegalArgumentException when no model is loaded, rather than returning an empty
        // string.
        require(isModelLoaded) { "Model not loaded. Call loadModel() first." }

        nativeGenerate(
            contextPtr, prompt, maxTokens,
            temperature, topP, topK, repeatPenalty,
            object : TokenCallback {
                // Always continues; the result comes from nativeGenerate's return value, not from
                // the tokens.
                override fun onToken(token: String): Boolean = true
            }
        )
    }

    /**
     * Generate a streaming response token by token.
     */
    fun generateStream(
        prompt: String,
        maxTokens: Int = Constants.DEFAULT_MAX_TOKENS,
        temperature: Float = Constants.DEFAULT_TEMPERATURE,
        topP: Float = 0.9f,
        topK: Int = 40,
        repeatPenalty: Float = 1.1f,
    ): Flow<String> = callbackFlow {
        require(isModelLoaded) { "Model not loaded. Call loadModel() first." }

        // Returns trySend's result, which is false once the collector has cancelled and the
        // channel is closed, or when the channel buffer is full.
        val callback = TokenCallback { token ->
            trySend(token).isSuccess
        }

        try {
            nativeGenerate(
                contextPtr, prompt, maxTokens,
                temperature, topP, topK, repeatPenalty,
                callback
            )
            // The full string returned by nativeGenerate is dropped; the collector has already
            // received each token through the callback.
            close()
        } catch (e: Exception) {
            // close(e) rethrows the failure to the collector instead of ending the flow normally.
            close(e)
        }

        // callbackFlow requires awaitClose before the block ends; the channel is already closed
        // above, so this returns at once.
        awaitClose { }
    }.flowOn(Dispatchers.IO)

    /**
     * Tokenize text and return token IDs.
     */
    suspend fun tokenize(text: String): IntArray = withContext(Dispatchers.IO) {
        require(isModelLoaded) { "Model not loaded." }
        nativeTokenize(contextPtr, text)
    }

    /**
     * Detokenize token IDs back to text.
     */
    suspend fun detokenize(tokens: IntArray): String = withContext(Dispatchers.IO) {
        require(isModelLoaded) { "Model not loaded." }
        nativeDetokenize(contextPtr, tokens)
    }

    /**
     * Get embeddings for the given text.
     */
    suspend fun getEmbedding(text: String): FloatArray = withContext(Dispatchers.IO) {
        require(isModelLoaded) { "Model not loaded." }
        nativeGetEmbedding(contextPtr, text)
    }

    /**
     * Get model information.
     */
    suspend fun getModelInfo(): String = withContext(Dispatchers.IO) {
        require(isModelLoaded) { "Model not loaded." }
        // This reads from the model pointer, not the context.
        nativeGetModelInfo(modelPtr)
    }

    /**
     * Get system information from the native library.
     */
    suspend fun getSystemInfo(): String = withContext(Dispatchers.IO) {
        nativeSystemInfo()
    }

    /** Check if a model is currently loaded */
    fun isLoaded(): Boolean = isModelLoaded

    /** Unload the current model, freeing native memory */
    suspend fun unloadModel() = withContext(Dispatchers.IO) {
        // The context was created from the model, so it is freed first.
        if (contextPtr != 0L) {
            nativeFreeContext(contextPtr)
            contextPtr = 0L
        }
        if (modelPtr != 0L) {
            nativeFreeModel(modelPtr)
            modelPtr = 0L
        }
        // Pointers are zeroed above, so calling unloadModel again frees nothing twice.
        isModelLoaded = false
    }

    /**
     * Build a prompt using <|system|>, <|user|>, <|assistant|> and <|end|> markers.
     *
     * @param systemPrompt The system prompt defining the AI's role
     * @param userMessage The current user message
     * @param history Previous conversation turns
     */
    fun buildPrompt(
        systemPrompt: String,
        userMessage: String,
        history: List<Pair<String, String>> = emptyList(),
    ): String = buildString {
        // With systemPrompt "S", userMessage "U" and no history, the result is
        // "<|system|>\nS\n<|end|>\n<|user|>\nU\n<|end|>\n<|assistant|>\n".
        append("<|system|>\n")
        append("$systemPrompt\n")
        append("<|end|>\n")

        // Add conversation history
        for ((user, assistant) in history) {
            append("<|user|>\n")
            append("$user\n")
            append("<|end|>\n")
            append("<|assistant|>\n")
            append("$assistant\n")
            append("<|end|>\n")
        }

        // Add current message
        append("<|user|>\n")
        append("$userMessage\n")
        append("<|end|>\n")
        // The assistant marker is left open, with no <|end|>, so generation continues as the
        // assistant's reply.
        append("<|assistant|>\n")
    }

    // ── Native method declarations ──

    private external fun nativeInit(): Boolean
    private external fun nativeLoadModel(path: String, contextSize: Int, threads: Int): Long
    private external fun nativeCreateContext(modelPtr: Long, contextSize: Int): Long
    private external fun nativeGenerate(
        contextPtr: Long,
        prompt: String,
        maxTokens: Int,
        temperature: Float,
        topP: Float,
        topK: Int,
        repeatPenalty: Float,
        callback: TokenCallback,
    ): String
    private external fun nativeTokenize(contextPtr: Long, text: String): IntArray
    private external fun nativeDetokenize(contextPtr: Long, tokens: IntArray): String
    private external fun nativeGetEmbedding(contextPtr: Long, text: String): FloatArray
    private external fun nativeGetModelInfo(modelPtr: Long): String
    private external fun nativeSystemInfo(): String
    private external fun nativeFreeContext(contextPtr: Long)
    private external fun nativeFreeModel(modelPtr: Long)
}
