package org.callavia.phoneos.exchange.ui.quant

/**
 * Every pair is quoted in SHKD, and the default selectedSymbol in QuantDashboardState must stay in
 * this list.
 */
internal val DEFAULT_SYMBOLS = listOf("SLI/SHKD", "SO/SHKD", "SP/SHKD", "SFE/SHKD")

/**
 * Templates only: id and symbol stay empty and status stays "stopped". strategyType is the only
 * field that tells them apart as a key.
 */
internal fun defaultStrategyTypes() = listOf(
    QuantStrategy(
        name = "Micro Grid", nameZh = "微网格",
        descriptionZh = "小区间网格, <500 SHKD, 年化5-12%",
        riskLevel = "low", strategyType = "micro_grid",
    ),
    QuantStrategy(
        name = "Conservative", nameZh = "保守策略",
        descriptionZh = "500-5K SHKD, 年化8-15%, 严格止损",
        riskLevel = "low", strategyType = "conservative",
    ),
    QuantStrategy(
        name = "Balanced", nameZh = "均衡策略",
        descriptionZh = "5K-20K SHKD, 年化15-25%, 动态仓位",
        riskLevel = "medium", strategyType = "balanced",
    ),
    QuantStrategy(
        name = "Aggressive", nameZh = "激进策略",
        descriptionZh = ">20K SHKD, 年化30-50%, 高频交易",
        riskLevel = "high", strategyType = "aggressive",
    ),
    QuantStrategy(
        name = "SX Accumulator", nameZh = "SX定投",
        descriptionZh = "长期定投 sX 系列, 年化10-20%, 平滑成本",
        riskLevel = "low", strategyType = "sx_accumulator",
    ),
    QuantStrategy(
        name = "Dual Momentum", nameZh = "双动量",
        descriptionZh = "跟踪动量信号, 年化20-35%, 双币均衡",
        riskLevel = "high", strategyType = "dual_momentum",
    ),
)
