package org.callavia.phoneos.explorer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ExplorerViewModel @Inject constructor(
    private val blockExplorerClient: BlockExplorerClient,
    private val multichainQueryService: MultichainQueryService
) : ViewModel() {

    private val _uiState = MutableStateFlow(ExplorerUiState())
    val uiState: StateFlow<ExplorerUiState> = _uiState.asStateFlow()

    init { /* auto-load Rydberg panel on init */ loadRydbergPanel() }

    fun onQueryChange(q: String) { _uiState.update { it.copy(query = q) } }

    fun search() {
        val q = _uiState.value.query.trim()
        // A blank or whitespace-only query returns without launching, so state stays unchanged.
        if (q.isEmpty()) return
        viewModelScope.launch {
            // Clearing searchResult and the balances first keeps an earlier result from showing
            // while, or after, this search runs.
            _uiState.update { it.copy(isSearching = true, searchResult = null, multiBalances = emptyList()) }
            val result = blockExplorerClient.search(q)
            _uiState.update { it.copy(isSearching = false, searchResult = result) }
            // If the result is an address, fetch multi-chain balances
            if (result is ExplorerResult.Address && result.address.startsWith("0x")) {
                // Runs only after searchResult is published, so the result appears before the
                // balances.
                fetchMultiBalances(result.address)
            }
        }
    }

    fun loadRydbergPanel() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingRydberg = true) }
            val data = blockExplorerClient.getRydbergPanelData()
            // Data and the loading flag change in one update, so observers see both together.
            _uiState.update { it.copy(rydbergData = data, isLoadingRydberg = false) }
        }
    }

    private fun fetchMultiBalances(address: String) {
        viewModelScope.launch {
            // The balances are requested one after another, and the list keeps this order:
            // Rydberg, Ethereum, BSC, Base.
            val balances = listOf(
                ChainProvider.RYDBERG, ChainProvider.ETHEREUM,
                ChainProvider.BSC, ChainProvider.BASE
            ).map { config ->
                multichainQueryService.getBalance(address, config)
            }
            // Published once, after all four calls return, and only while this address is still the result.
            _uiState.update { if ((it.searchResult as? ExplorerResult.Address)?.address == address) it.copy(multiBalances = balances) else it }
        }
    }
}
