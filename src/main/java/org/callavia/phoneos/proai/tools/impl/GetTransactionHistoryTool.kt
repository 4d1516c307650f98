package org.callavia.phoneos.proai.tools.impl

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.explorer.ChainProvider
import org.callavia.phoneos.explorer.ChainType
import org.callavia.phoneos.explorer.MultichainQueryService
import org.callavia.phoneos.proai.tools.ParamType
import org.callavia.phoneos.proai.tools.ProAITool
import org.callavia.phoneos.proai.tools.ToolArgs
import org.callavia.phoneos.proai.tools.ToolParam
import org.callavia.phoneos.proai.tools.ToolPermission
import org.callavia.phoneos.proai.tools.ToolResult
import org.callavia.phoneos.proai.tools.ToolSchema
import org.callavia.phoneos.ui.cards.AiCardEnvelope
import org.callavia.phoneos.ui.cards.CardField
import org.callavia.phoneos.wallet.WalletManager

/**
 * get_transaction_history — 查询钱包在某条链上的最近交易.
 */
@Singleton
class GetTransactionHistoryTool @Inject constructor(
    private val walletManager: WalletManager,
    private val multichainQueryService: MultichainQueryService,
) : ProAITool {

    override val name = "get_transaction_history"
    override val description = "查询钱包在某条链上的最近交易记录 (哈希, 收发方, 金额, 时间, 状态)"
    override val permission = ToolPermission.READ

    override val schema = ToolSchema(
        name = name,
        description = description,
        parameters = listOf(
            ToolParam(
                name = "chain",
                type = ParamType.STRING,
                description = "链 key",
                enumValues = ChainType.values().map { it.name.lowercase() },
                defaultString = "rydberg",
            ),
            ToolParam("limit", ParamType.INTEGER, "条数", defaultNumber = 10),
        ),
    )

    override suspend fun execute(args: ToolArgs): ToolResult {
        val addr = walletManager.getWalletAddress(0)
            ?: return ToolResult.Error("未创建钱包, 请先在钱包页创建", "NO_WALLET")
        val chainKey = args.string("chain", "rydberg") ?: "rydberg"
        val type = ChainType.values().find { it.name.equals(chainKey, ignoreCase = true) }
            ?: return ToolResult.Error("未知链: $chainKey", "INVALID_CHAIN")
        val chain = ChainProvider.get(type)
        val limit = args.int("limit", 10).coerceIn(1, 50)

        val txs = runCatching { multichainQueryService.getTransactionHistory(addr, chain, limit) }.getOrNull()
            ?: return ToolResult.Error("查询失败, 请稍后重试", "QUERY_FAILED")

        val sdf = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        return ToolResult.Card(
            AiCardEnvelope.InfoCard(
                cardId = "txs_${chainKey}_${UUID.randomUUID()}",
                title = "${chain.name} 交易记录",
                fields = if (txs.isEmpty()) {
                    listOf(CardField("当前", "无交易"))
                } else {
                    txs.map { tx ->
                        CardField(
                            label = "${shortAddr(tx.from)} → ${shortAddr(tx.to)}",
                            value = "${tx.value} ${chain.symbol}",
                            subValue = "${shortAddr(tx.hash)} · ${sdf.format(Date(tx.timestamp))} · ${tx.status}",
                        )
                    }
                },
                summary = "地址 ${shortAddr(addr)}, 共 ${txs.size} 笔",
                icon = "🧾",
            )
        )
    }

    private fun shortAddr(a: String): String =
        if (a.length > 12) "${a.take(6)}...${a.takeLast(4)}" else a
}
