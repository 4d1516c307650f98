/*
 * Has no dependencies or parameters and returns an info card showing the version name and build
 * code from Constants, plus a check-update action.
 */
package org.callavia.phoneos.proai.tools.impl

import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

import org.callavia.phoneos.core.Constants
import org.callavia.phoneos.proai.tools.ProAITool
import org.callavia.phoneos.proai.tools.ToolArgs
import org.callavia.phoneos.proai.tools.ToolPermission
import org.callavia.phoneos.proai.tools.ToolResult
import org.callavia.phoneos.proai.tools.ToolSchema
import org.callavia.phoneos.ui.cards.AiCardEnvelope
import org.callavia.phoneos.ui.cards.CardAction
import org.callavia.phoneos.ui.cards.CardField

/**
 * get_app_version — 查询当前 App 版本号 (本地信息卡).
 */
@Singleton
class GetAppVersionTool @Inject constructor() : ProAITool {
    override val name = "get_app_version"
    override val description = "查询当前 App 版本号. 可点击按钮检查是否有新版本可更新."
    override val permission = ToolPermission.READ
    override val schema = ToolSchema(name = name, description = description)

    override suspend fun execute(args: ToolArgs): ToolResult {
        // Each call builds a fresh card with a random UUID cardId, so repeated calls never share
        // an id.
        val env = AiCardEnvelope.InfoCard(
            cardId = "ver_${UUID.randomUUID()}",
            title = "App 版本",
            fields = listOf(
                CardField(label = "版本号", value = Constants.APP_VERSION_NAME, emphasis = true),
                CardField(label = "Build", value = Constants.APP_VERSION_CODE.toString()),
                CardField(label = "Package", value = "org.callavia.phoneos.debug")
            ),
            actions = listOf(
                CardAction(id = "check_update", label = "检查更新")
            ),
            icon = "📱"
        )
        return ToolResult.Card(env)
    }
}
