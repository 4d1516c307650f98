package org.callavia.phoneos.proai.tools

import dagger.Module
import dagger.multibindings.Multibinds

/**
 * Multibinding 接口注册表. 只声明集合类型, 不绑默认实现.
 */
@Module
abstract class ToolsModule {

    /**
     * Declaring the set lets it be injected as empty when no tool is bound.
     */
    @Multibinds
    abstract fun proAITools(): Set<@JvmSuppressWildcards ProAITool>
}
