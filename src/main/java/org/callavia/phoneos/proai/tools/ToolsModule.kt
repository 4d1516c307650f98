/*
 * Hilt module in the singleton component that gathers the tool implementations into one injectable
 * Set<ProAITool>. Each abstract @Binds @IntoSet method adds the injected tool instance to that
 * set, and thirteen tools are bound. Adding a tool means writing its class and one binding line
 * here. Nothing here runs by hand, because Dagger generates the wiring from these declarations.
 */
package org.callavia.phoneos.proai.tools

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet
import dagger.multibindings.Multibinds
import org.callavia.phoneos.proai.tools.impl.ExplainConceptTool
import org.callavia.phoneos.proai.tools.impl.GetAddressTool
import org.callavia.phoneos.proai.tools.impl.GetAppVersionTool
import org.callavia.phoneos.proai.tools.impl.GetBalanceTool
import org.callavia.phoneos.proai.tools.impl.GetGasEstimateTool
import org.callavia.phoneos.proai.tools.impl.GetKlineSummaryTool
import org.callavia.phoneos.proai.tools.impl.GetKycStatusTool
import org.callavia.phoneos.proai.tools.impl.GetMarketTickerTool
import org.callavia.phoneos.proai.tools.impl.GetOrdersTool
import org.callavia.phoneos.proai.tools.impl.GetPositionsTool
import org.callavia.phoneos.proai.tools.impl.GetTransactionHistoryTool
import org.callavia.phoneos.proai.tools.impl.GetUnreadMessagesTool
import org.callavia.phoneos.proai.tools.impl.OpenCustomerServiceTool

/**
 * Multibinding 接口注册表: 声明集合类型, 并把每个工具绑进 [ToolRegistry] 的集合.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class ToolsModule {

    @Multibinds
    abstract fun proAITools(): Set<@JvmSuppressWildcards ProAITool>

    @Binds @IntoSet abstract fun bindExplainConceptTool(tool: ExplainConceptTool): ProAITool

    @Binds @IntoSet abstract fun bindGetAddressTool(tool: GetAddressTool): ProAITool

    @Binds @IntoSet abstract fun bindGetAppVersionTool(tool: GetAppVersionTool): ProAITool

    @Binds @IntoSet abstract fun bindGetBalanceTool(tool: GetBalanceTool): ProAITool

    @Binds @IntoSet abstract fun bindGetGasEstimateTool(tool: GetGasEstimateTool): ProAITool

    @Binds @IntoSet abstract fun bindGetKlineSummaryTool(tool: GetKlineSummaryTool): ProAITool

    @Binds @IntoSet abstract fun bindGetKycStatusTool(tool: GetKycStatusTool): ProAITool

    @Binds @IntoSet abstract fun bindGetMarketTickerTool(tool: GetMarketTickerTool): ProAITool

    @Binds @IntoSet abstract fun bindGetOrdersTool(tool: GetOrdersTool): ProAITool

    @Binds @IntoSet abstract fun bindGetPositionsTool(tool: GetPositionsTool): ProAITool

    @Binds @IntoSet abstract fun bindGetTransactionHistoryTool(tool: GetTransactionHistoryTool): ProAITool

    @Binds @IntoSet abstract fun bindGetUnreadMessagesTool(tool: GetUnreadMessagesTool): ProAITool

    @Binds @IntoSet abstract fun bindOpenCustomerServiceTool(tool: OpenCustomerServiceTool): ProAITool
}
