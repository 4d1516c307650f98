/*
 * Immutable agent-list screen state that starts out loading, with no error, no agents, category
 * "all" and an empty search.
 */
package org.callavia.phoneos.ui.screen

data class AgentListState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val agents: List<AgentItem> = emptyList(),
    val total: Int = 0,
    val selectedCategory: String = "all",
    val searchQuery: String = "",
    val chainStats: ChainStats = ChainStats()
)
