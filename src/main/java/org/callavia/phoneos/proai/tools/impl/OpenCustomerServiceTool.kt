package org.callavia.phoneos.proai.tools.impl

import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.proai.tools.ProAITool
import org.callavia.phoneos.proai.tools.ToolArgs
import org.callavia.phoneos.proai.tools.ToolPermission
import org.callavia.phoneos.proai.tools.ToolResult
import org.callavia.phoneos.proai.tools.ToolSchema
import org.callavia.phoneos.usecase.SystemTools

/**
 * open_customer_service — 让用户选择客服渠道 (智能客服 / 客服群 / 工单).
 */
@Singleton
class OpenCustomerServiceTool @Inject constructor(
    private val systemTools: SystemTools,
) : ProAITool {
    override val name = "open_customer_service"
    override val description = "联系客服: 给出智能客服, 客服群, 工单系统三个入口供用户选择"
    override val permission = ToolPermission.SELECT
    override val schema = ToolSchema(name = name, description = description)

    override suspend fun execute(args: ToolArgs): ToolResult =
        ToolResult.Card(systemTools.getCustomerServiceEntries())
}
