package org.callavia.phoneos.exchange.ui.binding

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tiny process-wide signal: [request] sets [requested] to ask for the wallet import
 * entry. [consume] resets it once handled.
 */
object WalletImportEntry {
    private val _requested = MutableStateFlow(false)
    val requested: StateFlow<Boolean> = _requested.asStateFlow()
    /**
     * Repeated requests before consume collapse into a single true, since a StateFlow ignores
     * setting an equal value.
     */
    fun request() { _requested.value = true }
    fun consume() { _requested.value = false }
}
