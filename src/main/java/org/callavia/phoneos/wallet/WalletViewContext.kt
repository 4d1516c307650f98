package org.callavia.phoneos.wallet

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Shared state across the wallet container's two views.
 *
 * Holds the currently viewed mode, the IMPORTED account currently in view and
 * the chain selected for it. This state only reflects where the user is looking.
 */
@Singleton
class WalletViewContext @Inject constructor() {
    private val _mode = MutableStateFlow(EcoViewMode.IDENTITY)
    val mode: StateFlow<EcoViewMode> = _mode

    /** The IMPORTED account currently in view (null until one is selected). */
    private val _importedIndex = MutableStateFlow<Int?>(null)
    val importedIndex: StateFlow<Int?> = _importedIndex

    /**
     * The chain key selected for the imported account in view.
     * null = no chain selected. Lives alongside importedIndex (which account).
     */
    private val _selectedImportChain = MutableStateFlow<String?>(null)
    val selectedImportChain: StateFlow<String?> = _selectedImportChain

    /** Set the selected chain. Does NOT change [mode]. */
    fun setSelectedImportChain(chainKey: String) {
        // This leaves importedIndex untouched, so a chain can be set while no account is selected.
        _selectedImportChain.value = chainKey
    }

    /** Show the IDENTITY view. */
    fun showIdentity() { _mode.value = EcoViewMode.IDENTITY }

    /** Show the Imported Accounts view. */
    fun showImported() { _mode.value = EcoViewMode.IMPORTED }

    /** Select an IMPORTED account to view; switches to the Imported view. */
    fun selectImported(index: Int) {
        // The index and chain are written before the mode switch. A collector that reacts to
        // IMPORTED and reads importedIndex.value then sees the new account.
        _importedIndex.value = index
        // This clears the chain so the previous account's chain doesn't carry over.
        _selectedImportChain.value = null   // fresh selection → no chain chosen yet
        _mode.value = EcoViewMode.IMPORTED
    }
}
