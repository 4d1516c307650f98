/*
 * Holds one fixed PortfolioSnapshot built only from literals, so every figure is a preformatted
 * string and no balance or price lookup takes place.
 */
package org.callavia.phoneos.wallet

/**
 * Fixed in-memory portfolio with plausible sample numbers.
 */
object PortfolioMock {

    /**
     * chainPresence is a linkedMapOf, so keys keep this order; three of nine flags are true,
     * giving chainsActive 3 and chainsTotal 9. Token arguments are positional: symbol, name, chain
     * count, USD value, balance, change, isUp, iconKey.
     */
    val snapshot = PortfolioSnapshot(
        totalUsd = "12847.32",
        totalUsdInteger = "12,847",
        totalUsdFraction = ".32",
        todayChangeUsd = "+$284.16",
        todayChangePct = "2.26%",
        isUp = true,
        chainPresence = linkedMapOf(
            "probe" to true,
            "rydberg" to false,
            "eth" to true,
            "bsc" to true,
            "polygon" to false,
            "base" to false,
            "tron" to false,
            "bitcoin" to false,
            "solana" to false,
        ),
        tokens = listOf(
            PortfolioToken("PROBE", "原生 + 测试网", 2, "8,420.18", "62,503.12", "+3.42%", true, "probe"),
            PortfolioToken("USDT", "泰达币 · 跨 4 链", 4, "2,816.00", "2,816.00", "+0.01%", true, "usdt"),
            PortfolioToken("ETH", "以太坊", 2, "982.41", "0.2841", "+2.18%", true, "eth"),
            PortfolioToken("BNB", "币安智能链", 1, "412.05", "0.6420", "-0.84%", false, "bsc"),
            PortfolioToken("SOL", "索拉纳", 1, "216.68", "1.482", "+4.55%", true, "solana"),
        ),
    )
}
