package org.callavia.phoneos

/**
 * 三步门禁.
 */
sealed interface GateStep {
    /** 还没钱包 — 选择 创建 / 导入. */
    data object ChoosingBind : GateStep

    /** 正在创建 */
    data object Creating : GateStep

    /** 钱包已存在 — 不拦 */
    data object NotShown : GateStep
}
