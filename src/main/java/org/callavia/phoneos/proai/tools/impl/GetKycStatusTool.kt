/*
 * Answers a KYC status request from the assistant's tool layer by turning the login state held in
 * AuthManager into an info card. execute branches once on isAuthenticated: a signed-out user gets
 * a card with an account action, and a signed-in user gets a card showing the user ID with an
 * action that points to the KYC page. No arguments are read, so the card depends only on
 * AuthManager.
 */
package org.callavia.phoneos.proai.tools.impl

import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.proai.tools.ProAITool
import org.callavia.phoneos.proai.tools.ToolArgs
import org.callavia.phoneos.proai.tools.ToolPermission
import org.callavia.phoneos.proai.tools.ToolResult
import org.callavia.phoneos.proai.tools.ToolSchema
import org.callavia.phoneos.ui.cards.AiCardEnvelope
import org.callavia.phoneos.ui.cards.CardAction
import org.callavia.phoneos.ui.cards.CardField

/**
 * KYC 状态查询。
 *
 * 当前实现: 未登录时提示先登录账号; 已登录时返回用户 UID, 并引导用户进入 KYC 页查看实名状态。
 */
@Singleton
class GetKycStatusTool @Inject constructor(
    private val authManager: AuthManager
) : ProAITool {

    /**
     * Identifier the tool is called by; the schema below reuses this value, so renaming it here
     * changes the schema too.
     */
    override val name: String = "get_kyc_status"
    override val description: String = "查询当前用户 KYC 实名认证状态"
    override val permission: ToolPermission = ToolPermission.READ
    /**
     * No parameter list is passed here, and execute never reads from args.
     */
    override val schema: ToolSchema = ToolSchema(name, description)

    override suspend fun execute(args: ToolArgs): ToolResult {
        // Early return for signed-out users, so no user ID is read in this branch; its action id
        // is open_account rather than open_kyc.
        if (!authManager.isAuthenticated()) {
            return ToolResult.Card(
                AiCardEnvelope.InfoCard(
                    cardId = "kyc_${UUID.randomUUID()}",
                    title = "KYC 实名认证",
                    fields = listOf(
                        CardField(label = "状态", value = "未登录")
                    ),
                    summary = "请先登录账号",
                    actions = listOf(
                        CardAction(id = "open_account", label = "进入帐户"),
                    ),
                    icon = "🪪"
                )
            )
        }
        // TODO: 后端补 KYC 状态 API 后改成实际 isVerify 字段
        return ToolResult.Card(
            AiCardEnvelope.InfoCard(
                cardId = "kyc_${UUID.randomUUID()}",
                title = "KYC 实名认证",
                fields = listOf(
                    CardField(label = "UID", value = authManager.getUserId().toString()),
                    CardField(label = "状态", value = "请进入 KYC 页查看", subValue = "service 端 isVerify API 待补")
                ),
                summary = "未实名用户在帐户页有「未認證」标签",
                actions = listOf(
                    CardAction(id = "open_kyc", label = "进入实名认证"),
                ),
                icon = "🪪"
            )
        )
    }
}
