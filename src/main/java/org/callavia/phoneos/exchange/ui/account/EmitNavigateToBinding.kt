package org.callavia.phoneos.exchange.ui.account

import kotlinx.coroutines.CoroutineScope
import org.callavia.phoneos.exchange.ui.binding.BindingFlowSignal

// Asks the binding flow to open the binding screen.
internal fun emitNavigateToBinding(): suspend CoroutineScope.() -> Unit = {
    BindingFlowSignal.emit("navigate_to_binding")
}
