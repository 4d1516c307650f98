/*
 * Enumerates the provider protocols, each carrying a display label plus a default base URL, model
 * id and capability set; because ApiProviderDto stores and parses these by constant name, renaming
 * a constant makes stored providers of that type fail to load.
 */
package org.callavia.phoneos.agent.provider

/** 模型供应商接入协议类型。 */
enum class ProviderType(
    val displayName: String,
    val defaultUrl: String,
    val defaultModel: String,
    val defaultCapabilities: Set<Capability>,
) {
    OPENAI(
        displayName = "OpenAI",
        defaultUrl = "https://api.openai.com/v1",
        defaultModel = "gpt-4o",
        defaultCapabilities = setOf(
            Capability.GENERAL, Capability.VISION, Capability.CODE,
            Capability.TRADING, Capability.REASONING,
        ),
    ),
    CLAUDE(
        displayName = "Claude (Anthropic)",
        defaultUrl = "https://api.anthropic.com/v1",
        defaultModel = "claude-3-5-sonnet-20241022",
        defaultCapabilities = setOf(
            Capability.GENERAL, Capability.VISION, Capability.CODE,
            Capability.TRADING, Capability.REASONING,
        ),
    ),
    /**
     * Defaults to fewer capabilities than the first two types, with no VISION or REASONING.
     */
    OPENAI_COMPATIBLE(
        displayName = "OpenAI-Compatible",
        defaultUrl = "",
        defaultModel = "deepseek-chat",
        defaultCapabilities = setOf(
            Capability.GENERAL, Capability.CODE, Capability.TRADING,
        ),
    ),
    /**
     * Unlike the other types its defaultUrl is not an https address, and its defaults cover only
     * GENERAL and CODE.
     */
    LOCAL(
        displayName = "Local (llama.cpp)",
        defaultUrl = "local",
        defaultModel = "qwen2-0.5b-instruct-q4_k_m",
        defaultCapabilities = setOf(
            Capability.GENERAL, Capability.CODE,
        ),
    ),
}
