/*
 * A process-wide event bus that carries string signals from BindPromptViewModel to any collectors.
 */
package org.callavia.phoneos.exchange.ui.binding

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 轻量信号：BindPromptViewModel 发出，表达"用户想进绑定流程"。
 */
object BindingFlowSignal {
    /**
     * There is no replay, so signals emitted while nothing collects are lost; the extra buffer
     * lets up to 4 emissions proceed without waiting on slow collectors.
     */
    private val _signals = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val signals: SharedFlow<String> = _signals.asSharedFlow()
    suspend fun emit(signal: String) { _signals.emit(signal) }
}
