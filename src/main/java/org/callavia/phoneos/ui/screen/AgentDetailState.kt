/*
 * Screen state for one agent: loading flag, error, loaded agent, tab.
 */
package org.callavia.phoneos.ui.screen

data class AgentDetailState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val agent: AgentItem? = null,
    val selectedTab: Int = 0
)
