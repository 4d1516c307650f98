package org.callavia.phoneos.agent.provider

/** 模型能力标签。 */
enum class Capability {
    /**
     * Names are persisted by ApiProviderDto; renaming one drops it from stored providers.
     */
    GENERAL,    // 日常通用
    VISION,     // 图片/截图分析
    CODE,       // 代码生成/解释
    TRADING,    // 交易决策
    REASONING,  // 深度推理/分析
}
