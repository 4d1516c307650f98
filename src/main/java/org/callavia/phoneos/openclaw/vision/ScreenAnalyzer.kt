/*
 * Turns a screenshot and a natural-language goal into a list of screen actions by calling a vision
 * chat-completions endpoint, then runs those actions through the accessibility service.
 * analyzeScreen JPEG-encodes the bitmap to base64 and adds up to 50 filtered UI nodes as text. It
 * posts a system prompt describing the allowed action JSON, plus the goal and the image, and
 * parses the first choice's text into an ActionPlan. The endpoint, key and model are mutable
 * fields on this singleton, so configure sets them for all later calls. executeActionPlan consumes
 * a plan in order and stops early at a done or failed action.
 */
package org.callavia.phoneos.openclaw.vision

import android.graphics.Bitmap
import android.util.Base64
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.callavia.phoneos.core.Constants
import org.callavia.phoneos.openclaw.service.NodeDescription
import org.callavia.phoneos.openclaw.service.OpenClawAccessibilityService

/**
 * Screen analysis using vision LLM models.
 *
 * Takes a screenshot (bitmap), encodes it as base64, constructs a
 * multimodal prompt, and parses the JSON action plan from the response.
 * Uses a vision-capable model via an OpenAI-compatible chat completions API.
 */
@Singleton
class ScreenAnalyzer @Inject constructor(
    private val baseHttpClient: OkHttpClient
) {

    /**
     * One Gson instance serves request serialization, response parsing and action-plan parsing.
     */
    private val gson = Gson()

    /**
     * Built from the injected client so it keeps that client's settings. The 120-second read
     * timeout bounds how long one completion may take before execute throws.
     */
    private val httpClient: OkHttpClient = baseHttpClient.newBuilder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    // Runtime-configurable
    private var apiUrl: String = "https://api.openai.com/v1"
    private var apiKey: String = ""
    private var model: String = "gpt-4o"

    /**
     * Configure the vision model API connection.
     */
    fun configure(apiUrl: String, apiKey: String, model: String = "gpt-4o") {
        // apiUrl is joined to "/chat/completions" by plain string concatenation, so it is expected
        // without a trailing slash.
        this.apiUrl = apiUrl
        this.apiKey = apiKey
        this.model = model
    }

    /**
     * Analyze a screenshot and determine the next action(s) needed to
     * achieve the user's goal.
     *
     * @param screenshot  The current screen capture.
     * @param userGoal    The user's natural language goal
     *                    (e.g. "Add milk to shopping cart").
     * @param uiHierarchy Optional UI hierarchy description for context.
     * @return An [ActionPlan] containing the actions to execute.
     */
    suspend fun analyzeScreen(
        screenshot: Bitmap,
        userGoal: String,
        uiHierarchy: List<NodeDescription> = emptyList()
    ): ActionPlan = withContext(Dispatchers.IO) {
        // The whole body runs on Dispatchers.IO because bitmap compression and the blocking
        // execute call below must stay off the caller's thread.
        val base64Image = bitmapToBase64(screenshot)
        val hierarchyText = buildHierarchyContext(uiHierarchy)

        // The key names listed here are what parseActionPlan later reads with Gson into
        // ActionPlan. A reply that uses other keys parses with those fields missing.
        val systemPrompt = buildString {
            append("You are an AI assistant that analyzes mobile screenshots ")
            append("and determines what actions to take on the screen.\n")
            append("You must respond with a JSON object describing the next ")
            append("action(s) to achieve the user's goal.\n\n")
            append("Available actions:\n")
            append("- tap: {\"action\": \"tap\", \"x\": <float>, \"y\": <float>, ")
            append("\"description\": \"<why>\"}\n")
            append("- type: {\"action\": \"type\", \"text\": \"<text to type>\", ")
            append("\"description\": \"<why>\"}\n")
            append("- scroll_down: {\"action\": \"scroll_down\", ")
            append("\"description\": \"<why>\"}\n")
            append("- scroll_up: {\"action\": \"scroll_up\", ")
            append("\"description\": \"<why>\"}\n")
            append("- back: {\"action\": \"back\", \"description\": \"<why>\"}\n")
            append("- done: {\"action\": \"done\", ")
            append("\"description\": \"<task completed reason>\"}\n")
            append("- failed: {\"action\": \"failed\", ")
            append("\"description\": \"<why it cannot be done>\"}\n\n")
            append("Response format:\n")
            append("{\n")
            append("    \"observation\": \"<what you see on the screen>\",\n")
            append("    \"reasoning\": \"<your thought process>\",\n")
            append("    \"actions\": [<list of action objects>],\n")
            append("    \"confidence\": <float 0-1>\n")
            append("}")
        }

        // A goal of "Add milk" with no relevant nodes yields just "Goal: Add milk\n". The UI
        // section appears only when buildHierarchyContext returned text.
        val userMessage = buildString {
            append("Goal: $userGoal")
            append("\n")
            if (hierarchyText.isNotEmpty()) {
                append("\nUI Elements on screen:\n")
                append(hierarchyText)
                append("\n")
            }
        }

        // The image goes in the user message as a data URL with a JPEG MIME type to match
        // bitmapToBase64. maxTokens caps the reply, and a reply cut off mid-JSON ends up as a
        // failed plan in parseActionPlan.
        val requestBody = VisionRequest(
            model = model,
            messages = listOf(
                VisionMessage(
                    role = "system",
                    content = listOf(
                        VisionContent(type = "text", text = systemPrompt)
                    )
                ),
                VisionMessage(
                    role = "user",
                    content = listOf(
                        VisionContent(type = "text", text = userMessage),
                        VisionContent(
                            type = "image_url",
                            imageUrl = ImageUrl("data:image/jpeg;base64,$base64Image")
                        )
                    )
                )
            ),
            maxTokens = 1024
        )

        val jsonBody = gson.toJson(requestBody)

        val httpRequest = Request.Builder()
            .url("$apiUrl/chat/completions")
            .addHeader("Authorization", "Bearer $apiKey")
            .addHeader("Content-Type", "application/json")
            .post(jsonBody.toRequestBody("application/json".toMediaType()))
            .build()

        // execute blocks until the response arrives. Network errors and timeouts propagate to the
        // caller as exceptions.
        val response = httpClient.newCall(httpRequest).execute()

        // A non-2xx status throws with the status code and server body in the message, so the
        // caller sees why the call was rejected.
        if (!response.isSuccessful) {
            val errBody = response.body?.string() ?: "Unknown error"
            throw IOException("Vision API call failed (${response.code}): $errBody")
        }

        val responseBody = response.body?.string()
            ?: throw IOException("Empty response body")

        val visionResponse = gson.fromJson(responseBody, VisionResponse::class.java)
        // Only the first choice is used. A missing choice, message or content throws instead of
        // producing a plan.
        val content = visionResponse.choices.firstOrNull()?.message?.content
            ?: throw IOException("No content in response")

        // Parse failures do not throw here; they come back as a plan holding a single failed
        // action.
        parseActionPlan(content)
    }

    /**
     * Execute the actions in an [ActionPlan] via the accessibility service.
     *
     * @param plan The action plan from [analyzeScreen].
     * @return A list of [ActionExecutionResult] with per-action outcomes.
     */
    suspend fun executeActionPlan(plan: ActionPlan): List<ActionExecutionResult> {
        // Without a running service, one failed result is returned and no action is attempted.
        val service = OpenClawAccessibilityService.getInstance()
            ?: return listOf(
                ActionExecutionResult(false, "Accessibility service not active")
            )

        val results = mutableListOf<ActionExecutionResult>()

        for (action in plan.actions) {
            // Actions run in list order. Unknown action names record a false result instead of
            // stopping the loop.
            val success = when (action.action) {
                "tap" -> {
                    // A tap missing either coordinate, or a type missing text, is skipped by
                    // continue: no result is recorded and no delay follows.
                    val x = action.x ?: continue
                    val y = action.y ?: continue
                    service.tap(x, y)
                }
                "type" -> {
                    val text = action.text ?: continue
                    service.typeText(text)
                }
                "scroll_down" -> service.scrollDown()
                "scroll_up" -> service.scrollUp()
                "back" -> service.clickBack()
                "done" -> {
                    // done ends the plan at once, so any actions listed after it are neither run
                    // nor recorded.
                    results.add(
                        ActionExecutionResult(
                            true,
                            "Task completed: ${action.description}"
                        )
                    )
                    return results
                }
                "failed" -> {
                    // failed also returns immediately, with its description carried into the last
                    // result.
                    results.add(
                        ActionExecutionResult(
                            false,
                            "Task failed: ${action.description}"
                        )
                    )
                    return results
                }
                else -> false
            }

            // Each executed action gets one result, then waits Constants.ACTION_DELAY_MS before
            // the next one.
            results.add(
                ActionExecutionResult(success, "${action.action}: ${action.description}")
            )

            // Short delay between actions
            delay(Constants.ACTION_DELAY_MS)
        }

        return results
    }

    // ---- Helpers ----

    private fun bitmapToBase64(bitmap: Bitmap): String {
        // Quality comes from Constants.SCREENSHOT_QUALITY. NO_WRAP keeps the base64 on one line,
        // as the data URL needs.
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, Constants.SCREENSHOT_QUALITY, outputStream)
        val bytes = outputStream.toByteArray()
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    private fun buildHierarchyContext(nodes: List<NodeDescription>): String {
        // An empty list returns an empty string, which makes analyzeScreen leave out the UI
        // section.
        if (nodes.isEmpty()) return ""
        // Only include relevant nodes (clickable, editable, or with text)
        val relevant = nodes
            .filter { it.isClickable || it.isEditable || it.text.isNotEmpty() || it.contentDescription.isNotEmpty() }
            .take(50)
        // The filter keeps nodes that are clickable, editable, or carry text or a content
        // description. take(50) then keeps the first 50 of them in their original order.
        return relevant.joinToString("\n") { it.toDescription() }
    }

    private fun parseActionPlan(content: String): ActionPlan {
        return try {
            // Try to extract JSON from the response, handling markdown code blocks
            val codeBlockRegex = "```json\\s*\\n?(.*?)\\n?```".toRegex(RegexOption.DOT_MATCHES_ALL)
            // Only a fence tagged json is stripped. For example, "```json\n{...}\n```" yields
            // "{...}", while any other text is trimmed and parsed whole.
            val match = codeBlockRegex.find(content)
            val jsonStr = match?.groupValues?.get(1) ?: content.trim()
            // The !! turns a null Gson result, as from blank text, into an exception that the
            // catch below handles.
            gson.fromJson(jsonStr, ActionPlan::class.java)!!
        } catch (e: Exception) {
            // The fallback keeps the raw reply as reasoning and uses a failed action, so
            // executeActionPlan stops and reports the parse error.
            ActionPlan(
                observation = "Failed to parse AI response",
                reasoning = content,
                actions = listOf(
                    ScreenAction(
                        action = "failed",
                        description = "Parse error: ${e.message}"
                    )
                ),
                confidence = 0f
            )
        }
    }
}
