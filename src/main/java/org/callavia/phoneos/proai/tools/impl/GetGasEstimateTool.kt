/*
 * Exposes a read-only AI tool that maps an optional chain argument to a ChainConfig, asks
 * MultichainQueryService for that chain's gas fee tiers, and wraps them as an InfoCard result. The
 * execute path runs in a fixed order: resolve the chain key (defaulting to eth), query the
 * service, then build the card. An unknown key or a failed query returns a ToolResult.Error with
 * its own code instead of a card. The class keeps no mutable state beyond the injected service.
 */
package org.callavia.phoneos.proai.tools.impl

import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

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

/**
 * Query the current Gas fee for an EVM chain.
 *
 * Returns the three Gas tiers (slow / normal / fast, in Gwei), rendered as an InfoCard.
 */
@Singleton
class GetGasEstimateTool @Inject constructor(
    private val multichainQueryService: MultichainQueryService,
) : ProAITool {

    /**
     * The schema reuses this name and the description below, so changing either also changes what
     * the AI sees in the tool schema.
     */
    override val name: String = "get_gas_estimate"
    override val description: String =
        "查询某条 EVM 链当前 Gas 费 (慢/普通/快 三档)"
    override val permission: ToolPermission = ToolPermission.READ

    override val schema: ToolSchema = ToolSchema(
        name = name,
        description = description,
        parameters = listOf(
            ToolParam(
                name = "chain",
                type = ParamType.STRING,
                description = "链 key",
                required = false,
                enumValues = listOf("eth", "bsc", "polygon", "base", "arbitrum", "optimism", "mainnet", "rydberg"),
                defaultString = "eth",
            ),
        ),
    )

    override suspend fun execute(args: ToolArgs): ToolResult {
        // A missing chain argument falls back to eth, and the elvis repeats that default if
        // string() still yields null, so chainKey is never null.
        val chainKey = args.string("chain", "eth") ?: "eth"
        // The schema's enum lists only canonical keys, but resolveChain also accepts aliases such
        // as matic or arb in any casing; any other key ends the call with INVALID_CHAIN.
        val chain = resolveChain(chainKey)
            ?: return ToolResult.Error(
                message = "未知链",
                code = "INVALID_CHAIN",
            )

        // runCatching turns any exception from getGasFee into null, so a thrown error and a null
        // result both end as QUERY_FAILED.
        val gas = runCatching { multichainQueryService.getGasFee(chain) }.getOrNull()
            ?: return ToolResult.Error(
                message = "Gas 查询失败",
                code = "QUERY_FAILED",
            )

        // Joining the chain symbol with a random UUID keeps card ids distinct even when the same
        // chain is queried repeatedly.
        val cardId = "gas_${chain.symbol}_${UUID.randomUUID()}"
        val title = "${chain.name} Gas 费"
        // The tiers are listed slow, normal, fast, and only the normal tier is emphasized.
        val fields = listOf(
            CardField(label = "慢", value = gas.slow),
            CardField(label = "普通", value = gas.normal, emphasis = true),
            CardField(label = "快", value = gas.fast),
        )

        // The summary names Gwei as the unit; the tier values are passed through as the service
        // returns them, with no conversion here.
        return ToolResult.Card(
            AiCardEnvelope.InfoCard(
                cardId = cardId,
                title = title,
                fields = fields,
                summary = "单位 Gwei",
                icon = "⛽",
            ),
        )
    }

    /**
     * Resolve a chain key (case-insensitive, with common aliases) to a ChainConfig; null if unknown.
     */
    private fun resolveChain(key: String): ChainConfig? {
        // lowercase() makes matching case-insensitive, so ETH or Eth resolve like eth; both
        // mainnet and callavia map to MAINNET.
        return when (key.lowercase()) {
            "eth", "ethereum" -> ChainProvider.ETHEREUM
            "bsc", "bnb" -> ChainProvider.BSC
            "polygon", "matic" -> ChainProvider.POLYGON
            "base" -> ChainProvider.BASE
            "arbitrum", "arb" -> ChainProvider.ARBITRUM
            "optimism", "op" -> ChainProvider.OPTIMISM
            "mainnet", "callavia" -> ChainProvider.MAINNET
            "rydberg" -> ChainProvider.RYDBERG
            else -> null
        }
    }
}
