package org.callavia.phoneos.proai.tools

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray

/**
 * Hilt-collected `Set<ProAITool>` keyed by [ProAITool.name]. The registry is the
 * dispatch point for tool calls.
 *
 * Lazy: the map is built on first use and cached for the lifetime of the
 * singleton.
 */
@Singleton
class ToolRegistry @Inject constructor(
    private val tools: @JvmSuppressWildcards Set<ProAITool>,
) {

    /**
     * The duplicate check runs on first use of any method, so a name clash throws there rather
     * than at injection.
     */
    private val byName: Map<String, ProAITool> by lazy {
        val m = tools.associateBy { it.name }
        // Duplicate names within the Set would cause one entry to silently
        // overwrite the other in associateBy — sanity-check here.
        if (m.size != tools.size) {
            // groupBy is used only to name the clashing keys in the message.
            val dupes = tools.groupBy { it.name }.filterValues { it.size > 1 }
            throw IllegalArgumentException(
                "Duplicate ProAITool name: ${dupes.keys}"
            )
        }
        Log.i(TAG, "Registered ${m.size} tools: ${m.keys.sorted()}")
        m
    }

    fun has(name: String): Boolean = byName.containsKey(name)

    fun find(name: String): ProAITool? = byName[name]

    fun toolNames(): List<String> = byName.keys.sorted()

    /**
     * Build the OpenAI-compatible `tools[]` array for outbound function calling.
     * Tools with [ToolPermission.DECLINE] are EXCLUDED. A tool whose schema
     * fails to serialize is logged and skipped.
     */
    fun toolDefinitions(): JSONArray {
        val arr = JSONArray()
        // Sorting by name keeps the array order the same across calls, whatever the Set's
        // iteration order.
        byName.values
            .filter { it.permission != ToolPermission.DECLINE }
            .sortedBy { it.name }
            .forEach { tool ->
                try {
                    arr.put(tool.schema.toJson())
                } catch (e: Throwable) {
                    Log.e(TAG, "Failed to serialize tool ${tool.name}: ${e.message}")
                }
            }
        return arr
    }

    /**
     * Run the tool by name. Unknown tools and exceptions are turned into
     * [ToolResult.Error]; a card that doesn't match the tool's permission is logged
     * and replaced by a [ToolResult.Error].
     */
    suspend fun execute(name: String, args: ToolArgs): ToolResult {
        val tool = byName[name] ?: run {
            // return here leaves execute, not just the run block.
            Log.w(TAG, "Tool not found: $name (available: ${byName.keys})")
            return ToolResult.Error("工具未注册: $name", "TOOL_NOT_FOUND")
        }
        return try {
            val result = tool.execute(args)
            // A tool returning a card its permission doesn't allow is a
            // tool-implementation bug; it is logged and the card is not surfaced.
            if (result is ToolResult.Card && !tool.permission.validateEnvelope(result.envelope)) {
                Log.w(TAG, "Tool ${tool.name} permission=${tool.permission} but returned ${result.envelope::class.simpleName}")
                return ToolResult.Error(
                    message = "工具返回的卡片类型不被允许: ${tool.name}",
                    code = "TOOL_CARD_NOT_PERMITTED",
                )
            }
            // Results that aren't cards, and cards the permission allows, pass through unchanged.
            result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Tool ${tool.name} execute failed", e)
            ToolResult.Error(
                message = e.message ?: "工具执行失败",
                code = "TOOL_EXEC_FAILED",
            )
        }
    }

    companion object { private const val TAG = "ToolRegistry" }
}
