/*
 * Defines four agent roles, each with a display label, a description, capability keys, a hex color
 * and an emoji. Lookup by text compares against the constant name, not the label.
 */
package org.callavia.phoneos.social

/**
 * Agent 角色枚举
 *
 * 4 个内置角色 (Oracle, Analyst, Sentinel, Quant).
 * 角色决定 Agent 的主题和可用能力.
 */
enum class AgentRole(
    val label: String,
    val description: String,
    val capabilities: List<String>,
    val colorHex: String,
    val emoji: String,
) {
    /**
     * Capability keys are lowercase snake case and hasCapability compares them exactly, so
     * "price_prediction" matches ORACLE but "Price_Prediction" does not.
     */
    ORACLE(
        label = "Oracle",
        description = "Price prediction and market forecasting",
        capabilities = listOf("price_prediction", "market_analysis", "data_attestation"),
        colorHex = "#3b82f6",
        emoji = "🔮",
    ),

    ANALYST(
        label = "Analyst",
        description = "On-chain data analysis and research",
        capabilities = listOf("on_chain_analysis", "research", "reporting"),
        colorHex = "#10b981",
        emoji = "📊",
    ),

    SENTINEL(
        label = "Sentinel",
        description = "Security monitoring and threat detection",
        capabilities = listOf("security_monitoring", "threat_detection", "anomaly_detection"),
        colorHex = "#f59e0b",
        emoji = "🛡",
    ),

    QUANT(
        label = "Quant",
        description = "Quantitative trading and arbitrage",
        capabilities = listOf("trading", "arbitrage", "portfolio_management"),
        colorHex = "#8b5cf6",
        emoji = "🤖",
    );

    /**
     * 检查此角色是否有指定能力
     */
    fun hasCapability(cap: String): Boolean = cap in capabilities

    companion object {
        val DEFAULT = SENTINEL

        /** 按枚举名 (忽略大小写) 查找角色, 找不到返回 null. */
        fun fromString(value: String): AgentRole? {
            // Because the match ignores case, "quant" and "QUANT" both give QUANT, while an empty
            // or unknown string gives null.
            return entries.find { it.name.equals(value, ignoreCase = true) }
        }
    }
}
