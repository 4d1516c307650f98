/*
 * Reads the user's wallet address from WalletManager and wraps it in an info card with the address
 * emphasised, a note on the chains that share it, and two action buttons. It takes no parameters,
 * so args is never read.
 */
package org.callavia.phoneos.proai.tools.impl

import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

import org.callavia.phoneos.proai.tools.ProAITool
import org.callavia.phoneos.proai.tools.ToolArgs
import org.callavia.phoneos.proai.tools.ToolPermission
import org.callavia.phoneos.proai.tools.ToolResult
import org.callavia.phoneos.proai.tools.ToolSchema
import org.callavia.phoneos.ui.cards.AiCardEnvelope
import org.callavia.phoneos.ui.cards.CardAction
import org.callavia.phoneos.ui.cards.CardField
import org.callavia.phoneos.wallet.WalletManager

/**
 * get_wallet_address — 查询用户钱包地址.
 */
@Singleton
class GetAddressTool @Inject constructor(
    private val walletManager: WalletManager
) : ProAITool {
    override val name = "get_wallet_address"
    override val description = "查询当前用户钱包地址 (含 EVM 地址 + 收款码入口)"
    override val permission = ToolPermission.READ
    override val schema = ToolSchema(name = name, description = description)

    override suspend fun execute(args: ToolArgs): ToolResult {
        // A null address means there is no wallet, and the tool returns NO_WALLET instead of a
        // card.
        val addr = walletManager.getWalletAddress(0)
            ?: return ToolResult.Error("未创建钱包, 请先在钱包页创建", "NO_WALLET")
        val env = AiCardEnvelope.InfoCard(
            cardId = "addr_${UUID.randomUUID()}",
            title = "我的钱包地址",
            fields = listOf(
                CardField(label = "EVM 地址", value = addr, emphasis = true),
                CardField(label = "说明", value = "ETH/BSC/Base/Polygon/Arbitrum 共用此地址")
            ),
            summary = "需要收款码请点下方按钮跳转钱包页",
            actions = listOf(
                CardAction(id = "open_wallet", label = "打开钱包页"),
                CardAction(id = "copy_addr", label = "复制地址")
            ),
            icon = "📍"
        )
        return ToolResult.Card(env)
    }
}
