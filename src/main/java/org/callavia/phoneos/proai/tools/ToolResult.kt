/*
 * Models the four outcomes a tool run can have and writes each as a flat JSON string for the
 * bridge using string templates. Text fields go through escape, and a card result carries only its
 * subtype tag and cardId, not its fields.
 */
package org.callavia.phoneos.proai.tools

import org.callavia.phoneos.ui.cards.AiCardEnvelope

/**
 * 工具执行结果.
 */
sealed class ToolResult {
    /** 文本回复 (不渲染卡片). */
    data class Text(val message: String) : ToolResult()

    /** 操作卡片. */
    data class Card(val envelope: AiCardEnvelope) : ToolResult()

    /** 错误. */
    data class Error(val message: String, val code: String? = null) : ToolResult()

    /** AI 拒绝. */
    data class Decline(val reason: String) : ToolResult()

    /**
     * 序列化为 bridge JSON.
     */
    fun toBridgeJson(): String = when (this) {
        is Text -> """{"type":"text","message":"${escape(message)}"}"""
        is Card -> """{"type":"card","subtype":"${envelopeSubtype(envelope)}","cardId":"${envelope.cardId}"}"""
        is Error -> """{"type":"error","message":"${escape(message)}","code":"${code ?: ""}"}"""
        is Decline -> """{"type":"decline","reason":"${escape(reason)}"}"""
    }

    /**
     * The when has no else branch, so a new card kind will not compile until it gets a tag here.
     */
    private fun envelopeSubtype(env: AiCardEnvelope): String = when (env) {
        is AiCardEnvelope.InfoCard -> "info_card"
        is AiCardEnvelope.SelectCard -> "select_card"
        is AiCardEnvelope.AuthCard -> "auth_card"
        is AiCardEnvelope.EduCard -> "edu_card"
        is AiCardEnvelope.RiskCard -> "risk_card"
    }

    private fun escape(s: String): String =
        s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
            .replace("\r", "\\r").replace("\t", "\\t")
            .replace(Regex("[\\u0000-\\u001F]")) { "\\u%04x".format(it.value[0].code) }
}
