package org.callavia.phoneos.exchange.ui.account

import kotlinx.coroutines.CoroutineScope
import org.callavia.phoneos.exchange.ui.binding.BindingFlowSignal

// Asks the binding flow to open the unbind screen.
internal fun emitNavigateToUnbind(): suspend CoroutineScope.() -> Unit = {
    BindingFlowSignal.emit("navigate_to_unbind")
}
