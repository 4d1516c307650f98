package org.callavia.phoneos.proai.tools

/**
 * ## Tool Calling Framework
 *
 * Every ProAITool is the *typed* bridge between an LLM function-call and an
 * Android capability. The model just emits `{ "name": "...", "arguments": {...} }`;
 * [ToolRegistry] dispatches to the matching tool; [ProAITool.execute] does the real
 * work and returns a [ToolResult] whose `Card` variant carries an
 * [org.callavia.phoneos.ui.cards.AiCardEnvelope] the registry validates against
 * [permission].
 *
 * ## All injection via Hilt
 *
 * [ToolRegistry] receives every tool as an injected `Set<ProAITool>`.
 */
interface ProAITool {

    /** Logical tool name as exposed to the LLM. Must match the dispatch key. */
    val name: String

    /** One-line description of the tool. */
    val description: String

    /** Which card types this tool may return; [ToolPermission.DECLINE] tools are hidden from the model. */
    val permission: ToolPermission

    /** OpenAI-style JSON Schema describing ONLY the arguments object. */
    val schema: ToolSchema

    /** Execute against the parsed [args]. */
    suspend fun execute(args: ToolArgs): ToolResult
}
