package org.callavia.phoneos.dapp

/**
 * The default activeCategory calls first(), which throws if the fallback categories are empty.
 */
data class DiscoveryUiState(
    val page: DAppDiscoveryPage = LOCAL_DISCOVERY_FALLBACK,
    val activeCategory: String = LOCAL_DISCOVERY_FALLBACK.categories.first(),
    val searchQuery: String = "",
    val favoritesUrls: List<String> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
)
