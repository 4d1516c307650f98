/*
 * Answers a balance request from an AI tool call and returns the result as an info card. execute
 * reads the first wallet address and normalizes the chain argument. With "all" it queries every
 * chain in ChainProvider.ALL concurrently and keeps only non-zero results; otherwise it maps the
 * key through resolveChain and queries that one chain. Problems come back as ToolResult.Error
 * values with a code, not as thrown exceptions.
 */
package org.callavia.phoneos.proai.tools.impl

import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.callavia.phoneos.explorer.ChainConfig
import org.callavia.phoneos.explorer.ChainProvider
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
 * 查询当前钱包余额
 *
 * 支持: 单链 / 全链汇总
 * 默认: 全链汇总
 */
@Singleton
class GetBalanceTool @Inject constructor(
    private val walletManager: WalletManager,
    private val multichainQueryService: MultichainQueryService,
) : ProAITool {

    override val name = "get_balance"
    override val description = "查询钱包余额. 可指定单链 (eth/bsc/...) 或全链汇总 (all). 默认 all."
    override val permission = ToolPermission.READ

    /**
     * Declares one optional "chain" parameter that defaults to "all". Its enum is narrower than
     * the set of keys resolveChain accepts.
     */
    override val schema = ToolSchema(
        name = name,
        description = description,
        parameters = listOf(
            ToolParam(
                name = "chain",
                type = ParamType.STRING,
                description = "链 key 或 'all' 全链汇总",
                required = false,
                defaultString = "all",
                enumValues = listOf("all", "rydberg", "mainnet", "eth", "bsc", "polygon", "base", "arbitrum",
                    "optimism", "btc", "ton", "solana", "tron"),
            ),
        ),
    )

    /**
     * Has three error exits: NO_WALLET, INVALID_CHAIN and QUERY_FAILED. The last is reachable only
     * in single-chain mode, because the all-chain path discards failed chains instead.
     */
    override suspend fun execute(args: ToolArgs): ToolResult {
        // Uses the wallet at index 0. With no wallet, no chain is queried.
        val addr = walletManager.getWalletAddress(0)
            ?: return ToolResult.Error("未创建钱包, 请先在钱包页创建", "NO_WALLET")

        // Lowercasing lets "ALL" or "ETH" match the lowercase keys below. A null argument falls
        // back to "all".
        val chainKey = args.string("chain", "all")?.lowercase() ?: "all"

        return if (chainKey == "all") {
            // 全链并发查询
            coroutineScope {
                // Starts one async query per chain inside coroutineScope, so all requests run at
                // the same time and execute returns only after every one has finished.
                val deferreds = ChainProvider.ALL.map { chain ->
                    async {
                        // A chain whose query throws becomes null here and is dropped by
                        // mapNotNull. One failing chain therefore cannot fail the whole summary.
                        runCatching { multichainQueryService.getBalance(addr, chain) }.getOrNull()
                    }
                }
                // Awaiting in list order keeps the card fields in ChainProvider.ALL order. The
                // filter compares exact strings: blank, "0" and "0.0" are removed, and any other
                // text is kept.
                val results = deferreds.mapNotNull { it.await() }
                    .filter { it.balance.isNotBlank() && it.balance != "0" && it.balance != "0.0" }

                // An empty list can mean zero balances everywhere or every query failing. The
                // summary text covers both cases, and only the shortened address is shown.
                if (results.isEmpty()) {
                    ToolResult.Card(AiCardEnvelope.InfoCard(
                        cardId = "balance_all_${UUID.randomUUID()}",
                        title = "钱包余额",
                        fields = listOf(
                            CardField(label = "地址", value = shortAddr(addr)),
                        ),
                        summary = "所有链余额为 0 (或未查询到)",
                        icon = "💰",
                    ))
                } else {
                    // Shows one field per chain that has a balance, with the symbol as the label
                    // and the chain name as the sub-value. The address is not shown here.
                    ToolResult.Card(AiCardEnvelope.InfoCard(
                        cardId = "balance_all_${UUID.randomUUID()}",
                        title = "钱包余额 (全链)",
                        fields = results.map { b ->
                            CardField(label = b.chain.symbol, value = b.balance, emphasis = true, subValue = b.chain.name)
                        },
                        summary = "共 ${results.size} 条链有余额",
                        icon = "💰",
                    ))
                }
            }
        } else {
            // 单链查询
            val chain = resolveChain(chainKey)
                ?: return ToolResult.Error("未知链: $chainKey", "INVALID_CHAIN")

            // Unlike the all-chain path, a failure here is reported as an error. A zero balance is
            // still shown as a card.
            val bal = runCatching { multichainQueryService.getBalance(addr, chain) }.getOrNull()
                ?: return ToolResult.Error("查询失败, 请稍后重试", "QUERY_FAILED")

            // A random UUID makes the card id unique on every call, even for the same chain.
            ToolResult.Card(AiCardEnvelope.InfoCard(
                cardId = "balance_${chainKey}_${UUID.randomUUID()}",
                title = "${chain.name} 余额",
                fields = listOf(
                    CardField(label = "地址", value = shortAddr(addr)),
                    CardField(label = chain.symbol, value = bal.balance, emphasis = true),
                ),
                icon = "💰",
            ))
        }
    }

    /**
     * Also accepts aliases outside the schema enum (bnb, matic, arb, op, trx, sol, callavia,
     * ethereum, bitcoin). "all" is handled before this and maps to null here.
     */
    private fun resolveChain(key: String): ChainConfig? = when (key) {
        "rydberg" -> ChainProvider.RYDBERG
        "callavia", "mainnet" -> ChainProvider.MAINNET
        "eth", "ethereum" -> ChainProvider.ETHEREUM
        "bnb", "bsc" -> ChainProvider.BSC
        "matic", "polygon" -> ChainProvider.POLYGON
        "base" -> ChainProvider.BASE
        "arb", "arbitrum" -> ChainProvider.ARBITRUM
        "op", "optimism" -> ChainProvider.OPTIMISM
        "btc", "bitcoin" -> ChainProvider.BITCOIN
        "ton" -> ChainProvider.TON
        "trx", "tron" -> ChainProvider.TRON
        "sol", "solana" -> ChainProvider.SOLANA
        else -> null
    }

    /**
     * Keeps the first 6 and last 4 characters. For example, a 42-character address becomes 13
     * characters; an address of 12 characters or fewer is returned unchanged.
     */
    private fun shortAddr(a: String): String =
        if (a.length > 12) "${a.take(6)}...${a.takeLast(4)}" else a
}
