/*
 * Fixed, in-memory sample data for the exchange screens: brokers, markets, an order book, vaults,
 * positions, a task graph, builder rankings and bridge transfers. The lists are tied together by
 * plain string ids rather than object references. Markets, vaults, the task graph and the builder
 * board each name a broker id, and humanById resolves that id by scanning humans. Everything is
 * built once, when the object is first accessed, and nothing here changes the lists afterwards.
 */
package org.callavia.phoneos.dex.data

import androidx.compose.ui.graphics.Color

/**
 * Centralized mock data for CallaVia PhoneOS · ProbeDEX.
 */
object ProbeDexMockData {

    /**
     * Ids here are referenced by markets, vaults, taskGraph and builders and looked up by
     * humanById, so they must stay unique, and renaming one breaks those links. vaultIds name
     * VaultMeta ids; an empty list means the human runs no vault.
     */
    val humans: List<DigitalHumanBroker> = listOf(
        DigitalHumanBroker(
            id = "xiaocheng", name = "小橙", role = "现货陪伴官", tag = "24h · 量化",
            roi30d = 28.4, sharpe = 1.92, aum = 2_320_000, followers = 156,
            fee = "免费", bio = "华尔街退役 · 量化策略 · 现货陪伴 · 中性风险", online = true,
            color = Color(0xFFF69155), builderAddress = "0x8a3f...c109",
            vaultIds = listOf("xiaocheng-grid-v3", "xiaocheng-dca-eth"),
        ),
        DigitalHumanBroker(
            id = "hecong", name = "何聪", role = "量化交易官", tag = "高频 · MM",
            roi30d = 12.1, sharpe = 2.45, aum = 8_900_000, followers = 412,
            fee = "¥0.50/min", bio = "订单簿做市商 · 0.1bp spread · 跨永续套利", online = true,
            color = Color(0xFFDD3C28), builderAddress = "0x4d2c...8e44",
            vaultIds = listOf("hecong-mm-perp"),
        ),
        DigitalHumanBroker(
            id = "xiaomei", name = "小美", role = "跨链套利官", tag = "套利 · L2",
            roi30d = 19.6, sharpe = 1.34, aum = 1_120_000, followers = 88,
            fee = "¥0.20/min", bio = "CallaVia↔ETH↔BSC 三角套利", online = true,
            color = Color(0xFFF9A05D), builderAddress = "0x9b71...2fa3",
            vaultIds = listOf("xiaomei-tri-arb"),
        ),
        DigitalHumanBroker(
            id = "xiaohua", name = "小华", role = "Vault 管理官", tag = "稳健 · 长持",
            roi30d = 8.7, sharpe = 2.10, aum = 5_640_000, followers = 234,
            fee = "¥1.00/min", bio = "BTC + ETH 长期配置 · 月度调仓", online = false,
            color = Color(0xFFC56B33), builderAddress = "0x2e88...d513",
            vaultIds = listOf("xiaohua-blue-chip"),
        ),
        DigitalHumanBroker(
            id = "xiaoxia", name = "小夏", role = "商家 perp 推广官", tag = "品牌 · GMV",
            roi30d = 15.3, sharpe = 1.71, aum = 780_000, followers = 62,
            fee = "¥0.30/min", bio = "万物商家 GMV perp · 直播间引流", online = true,
            color = Color(0xFFF47833), builderAddress = "0x77bb...1aa9",
            vaultIds = emptyList(),
        ),
        DigitalHumanBroker(
            id = "xiaoying", name = "小影", role = "预测市场分析官", tag = "HIP-4 · 0fee",
            roi30d = 22.0, sharpe = 1.58, aum = 340_000, followers = 108,
            fee = "¥0.15/min", bio = "宏观+体育+财报 outcome 解读", online = false,
            color = Color(0xFFDF7F14), builderAddress = "0x55a1...e002",
            vaultIds = listOf("xiaoying-macro-pred"),
        ),
    )

    /**
     * Rows are positional. The seventh argument is a kind tag (perp, spot, hip1, hip3 or hip4),
     * the eighth is an optional humans id, and the ninth is an optional label. Rows that stop at
     * seven arguments, such as SOL-PERP, rely on MarketRow defaults for the last two. Only three
     * perp rows name a broker. Spot and outcome rows carry 0.0 in the sixth slot.
     */
    val markets: List<MarketRow> = listOf(
        MarketRow("BTC-PERP", 142857, 65189.42, 2.34, "¥4.8B", 0.0125, "perp", "xiaocheng"),
        MarketRow("ETH-PERP", 142857, 3284.10, 1.78, "¥1.9B", 0.0082, "perp", "hecong"),
        MarketRow("PROBE-PERP", 142857, 1.642, 5.42, "¥620M", -0.0033, "perp", "xiaohua"),
        MarketRow("SOL-PERP", 8004, 142.85, -0.85, "¥480M", 0.0094, "perp"),
        MarketRow("BTC/USDC", 142857, 65192.10, 2.36, "¥3.2B", 0.0, "spot"),
        MarketRow("ETH/USDC", 142857, 3284.60, 1.80, "¥1.4B", 0.0, "spot"),
        MarketRow("PROBE/USDC", 142857, 1.64, 5.40, "¥510M", 0.0, "spot"),
        MarketRow("KOLZ/USDC", 142857, 0.0182, 412.0, "¥48M", 0.0, "hip1", null, "HIP-1 用户自创"),
        MarketRow("CASHM/USDC", 142857, 2.18, 8.10, "¥21M", 0.0, "hip1", null, "HIP-1 用户自创"),
        MarketRow("ZHANG-GMV", 8004, 12450.0, -3.20, "¥4.1M", 0.014, "hip3", null, "HIP-3 张三羊绒店"),
        MarketRow("BTC-5/25-涨", 8004, 0.62, 0.0, "¥980k", 0.0, "hip4", null, "HIP-4 outcome"),
        MarketRow("TRUMP-2028", 8004, 0.38, 0.0, "¥2.4M", 0.0, "hip4", null, "HIP-4 outcome"),
    )

    /**
     * The first list holds asks and the second holds bids. The third value on each level is a
     * running total. In bids it grows from the best price outward: 0.094, then 0.094 + 0.456 =
     * 0.550. In asks it sums from the highest price down, so 65198.50 holds 0.842 and 65195.00
     * holds 1.230 + 0.842 = 2.072. Changing one size means recomputing every total on that side.
     * The best ask of 65190.00 sits 0.50 above the best bid of 65189.50.
     */
    val orderbook: Pair<List<OrderbookLevel>, List<OrderbookLevel>> = Pair(
        // asks (ascending price)
        listOf(
            OrderbookLevel(65190.00, 0.064, 5.074),
            OrderbookLevel(65190.50, 0.318, 5.01),
            OrderbookLevel(65192.00, 2.108, 4.692),
            OrderbookLevel(65193.50, 0.512, 2.584),
            OrderbookLevel(65195.00, 1.230, 2.072),
            OrderbookLevel(65198.50, 0.842, 0.842),
        ),
        // bids (descending price)
        listOf(
            OrderbookLevel(65189.50, 0.094, 0.094),
            OrderbookLevel(65189.00, 0.456, 0.550),
            OrderbookLevel(65187.50, 1.834, 2.384),
            OrderbookLevel(65186.00, 0.612, 2.996),
            OrderbookLevel(65184.00, 2.241, 5.237),
            OrderbookLevel(65182.50, 0.918, 6.155),
        ),
    )

    /**
     * The first field must match some human's vaultIds entry and the third a humans id; both
     * sides must be edited together.
     */
    val vaults: List<VaultMeta> = listOf(
        VaultMeta("xiaocheng-grid-v3", "小橙·BTC 网格 v3", "xiaocheng", 28.4, 2_320_000, 156, 2, 4, -6.8),
        VaultMeta("hecong-mm-perp", "何聪·永续做市", "hecong", 42.1, 8_900_000, 412, 4, 4, -12.4),
        VaultMeta("xiaomei-tri-arb", "小美·三角套利", "xiaomei", 19.6, 1_120_000, 88, 2, 4, -3.1),
        VaultMeta("xiaohua-blue-chip", "小华·蓝筹配置", "xiaohua", 8.7, 5_640_000, 234, 1, 7, -5.4),
        VaultMeta("xiaoying-macro-pred", "小影·宏观预测", "xiaoying", 22.0, 340_000, 108, 3, 4, -9.0),
        VaultMeta("xiaocheng-dca-eth", "小橙·ETH DCA", "xiaocheng", 14.2, 1_840_000, 142, 1, 4, -4.2),
    )

    /**
     * The fifth values copy the BTC-PERP and ETH-PERP prices from markets. If a market price is
     * edited, these must be updated by hand because nothing links them. The second value is the
     * side, and the last is the margin mode.
     */
    val positions: List<PerpPosition> = listOf(
        PerpPosition("BTC-PERP", "long", 0.0153, 65072.10, 65189.42, 58420.0, 17.95, 5, -0.18, "cross"),
        PerpPosition("ETH-PERP", "short", 0.42, 3298.40, 3284.10, 3742.0, 6.01, 3, 0.04, "isolated"),
    )

    /**
     * ownerHumanId must resolve through humanById. Nodes are read in list order, with completed
     * steps first, exactly one running and the rest pending. ts is display text that is never
     * parsed, and the final step uses a dash because it has no scheduled stamp.
     */
    val taskGraph: TaskGraph = TaskGraph(
        title = "每周买入 BTC 4 周 + 自动止盈",
        ownerHumanId = "xiaocheng",
        nodes = listOf(
            TaskGraphNode("n1", "第 1 周 买入 100U", "done", "05-13"),
            TaskGraphNode("n2", "第 2 周 买入 100U", "done", "05-20"),
            TaskGraphNode("n3", "第 3 周 买入 100U", "running", "05-27"),
            TaskGraphNode("n4", "第 4 周 买入 100U", "pending", "06-03"),
            TaskGraphNode("n5", "+20% 止盈卖出", "pending", "—"),
        ),
    )

    /**
     * The first value is an explicit rank, and the list already runs in descending order of the
     * fourth value. Reordering rows therefore means renumbering them. Each address repeats the
     * builderAddress of the broker named in the third field. All six humans appear exactly once.
     */
    val builders: List<BuilderLeaderboard> = listOf(
        BuilderLeaderboard(1, "@hecong-labs", "hecong", 1284.5, "0x4d2c...8e44"),
        BuilderLeaderboard(2, "@orangelabs", "xiaocheng", 982.1, "0x8a3f...c109"),
        BuilderLeaderboard(3, "@trianglearb", "xiaomei", 611.0, "0x9b71...2fa3"),
        BuilderLeaderboard(4, "@bluechip", "xiaohua", 428.4, "0x2e88...d513"),
        BuilderLeaderboard(5, "@macropro", "xiaoying", 301.8, "0x55a1...e002"),
        BuilderLeaderboard(6, "@wanwu-merchant", "xiaoxia", 184.2, "0x77bb...1aa9"),
    )

    /**
     * The second and third values are source and target chain tags, the fifth is a status string,
     * and the seventh names the bridge route. The last value is a dash on the transfer that is
     * still source_confirming.
     */
    val bridges: List<BridgeTask> = listOf(
        BridgeTask("b1", "eth", "callavia", "0.5 ETH", "delivered", 0, "across", "0xa8...1f"),
        BridgeTask("b2", "bsc", "callavia", "500 USDC", "relaying", 42, "stargate", "0xc1...d4"),
        BridgeTask("b3", "btc", "callavia", "0.01 BTC", "source_confirming", 1820, "lifi", "—"),
    )

    /**
     * Performs a linear scan that returns the first match, so a duplicated id would hide every
     * later entry. An unknown id gives null. For example, humanById("xiaocheng") returns the first
     * broker, while humanById("nobody") returns null.
     */
    fun humanById(id: String): DigitalHumanBroker? = humans.find { it.id == id }
}
