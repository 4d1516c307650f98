/*
 * Holds one immutable snapshot of the explorer screen; defaults mean an empty query, no results
 * and no loading.
 */
package org.callavia.phoneos.explorer

data class ExplorerUiState(
    val query: String = "",
    val isSearching: Boolean = false,
    val searchResult: ExplorerResult? = null,
    val rydbergData: RydbergPanelData? = null,
    val multiBalances: List<ChainBalance> = emptyList(),
    val isLoadingRydberg: Boolean = false
)
