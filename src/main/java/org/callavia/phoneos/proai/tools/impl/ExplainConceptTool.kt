/*
 * Explains a concept term. It reads and trims the term argument, asks SystemTools for a built-in
 * card, and returns that card, a text hint, or an error.
 */
package org.callavia.phoneos.proai.tools.impl

import javax.inject.Inject
import javax.inject.Singleton

import org.callavia.phoneos.proai.tools.ParamType
import org.callavia.phoneos.proai.tools.ProAITool
import org.callavia.phoneos.proai.tools.ToolArgs
import org.callavia.phoneos.proai.tools.ToolParam
import org.callavia.phoneos.proai.tools.ToolPermission
import org.callavia.phoneos.proai.tools.ToolResult
import org.callavia.phoneos.proai.tools.ToolSchema
import org.callavia.phoneos.usecase.SystemTools

/**
 * explain_concept — 内置词典命中时返回教育卡片, 未命中时交给 LLM 解释.
 */
@Singleton
class ExplainConceptTool @Inject constructor(
    private val systemTools: SystemTools
) : ProAITool {
    override val name = "explain_concept"
    override val description =
        "解释加密货币 / 区块链 / 交易相关概念 (内置 31 词词典: 限价/滑点/Gas/杠杆/KYC 等). " +
        "命中返教育卡, 未命中 LLM 自行解释."
    override val permission = ToolPermission.READ
    override val schema = ToolSchema(
        name = name, description = description,
        parameters = listOf(
            ToolParam("term", ParamType.STRING, "概念词 (如 滑点 / 杠杆 / KYC)", required = true)
        )
    )

    override suspend fun execute(args: ToolArgs): ToolResult {
        // A missing term stops here with MISSING_PARAM before any lookup; surrounding spaces are
        // stripped, so " 滑点 " is looked up as 滑点.
        val term = args.string("term")?.trim() ?: return ToolResult.Error(
            "缺少 term 参数", "MISSING_PARAM"
        )
        // A null lookup is not treated as an error: a Text result hands the explanation back to
        // the model instead.
        val card = systemTools.lookupConcept(term)
            ?: return ToolResult.Text(
                "内置词典未收录 \"$term\". 让 AI 直接解释吧."
            )
        return ToolResult.Card(card)
    }
}
