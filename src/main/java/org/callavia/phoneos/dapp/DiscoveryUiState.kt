package org.callavia.phoneos.dapp

/**
 * The default selectedCategory calls first(), which throws if the fallback categories are empty.
 */
data class DiscoveryUiState(
    val page: DAppDiscoveryPage = LOCAL_DISCOVERY_FALLBACK,
    val selectedCategory: String = LOCAL_DISCOVERY_FALLBACK.categories.first(),
    val searchQuery: String = "",
    val favorites: List<String> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
)
