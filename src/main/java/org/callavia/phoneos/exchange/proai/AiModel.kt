package org.callavia.phoneos.exchange.proai

/**
 * AI 模型选择 · 仅 Qwen / Gemini 两项.
 *
 * `fromId` 找不到匹配的 `id` 时回落到 [QWEN].
 */
enum class AiModel(val id: String, val displayName: String) {
    QWEN("qwen", "Qwen"),
    GEMINI("gemini", "Gemini");

    companion object {
        /**
         * The match is exact and case-sensitive, so null or "Gemini" yields QWEN.
         */
        fun fromId(id: String?): AiModel =
            values().firstOrNull { it.id == id } ?: QWEN
    }
}
