/*
 * Keeps the DApp discovery screen's state in one StateFlow, fed by a remote discover call and the
 * repository's favorites stream. Init starts the load and a favorites collector, so both
 * coroutines write the shared state. A failed fetch swaps in a local page without setting an
 * error. Category and search changes only edit fields, while favorite toggles and visits go to the
 * repository.
 */
package org.callavia.phoneos.dapp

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
class DAppDiscoveryViewModel @Inject constructor(
    private val api: DAppApi,
    private val repo: DAppRepository
) : ViewModel() {

    /**
     * Every writer uses update with copy, so each coroutine changes only its own fields.
     */
    private val _uiState = MutableStateFlow(DiscoveryUiState())
    val uiState: StateFlow<DiscoveryUiState> = _uiState.asStateFlow()

    init {
        loadDiscover()
        // 收藏 URL 列表订阅
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime, and each emission replaces favoritesUrls with the
            // entries' urls in order.
            repo.favorites().collect { entries ->
                _uiState.update { it.copy(favoritesUrls = entries.map { e -> e.url }) }
            }
        }
    }

    fun loadDiscover() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                val resp = api.getDiscover()
                val page = resp.toPage()
                // The active category resets to the first category, or to "热门" when the list is
                // empty.
                _uiState.update { it.copy(page = page, activeCategory = page.categories.firstOrNull() ?: "热门", isLoading = false, errorMessage = null) }
            } catch (e: Exception) {
                // 远端拉取失败 → 本地兜底
                val local = LOCAL_DISCOVERY_FALLBACK
                // Any exception from the fetch or the mapping lands here, and with errorMessage
                // null the fallback shows as normal content.
                _uiState.update {
                    it.copy(
                        page = local,
                        activeCategory = local.categories.first(),
                        isLoading = false,
                        errorMessage = null
                    )
                }
            }
        }
    }

    fun onSelectCategory(category: String) {
        _uiState.update { it.copy(activeCategory = category) }
    }

    fun onSearchChange(q: String) {
        _uiState.update { it.copy(searchQuery = q) }
    }

    fun toggleFavorite(entry: DAppDiscoveryEntry) {
        // Not awaited, so the new favorite state reaches the UI through the favorites collector.
        viewModelScope.launch { repo.toggleFavorite(entry) }
    }

    fun recordVisit(url: String, title: String) {
        viewModelScope.launch { repo.recordVisit(url, title) }
    }
}

/**
 * Copies DTO fields one to one; a null banner stays null, and a missing banner colour becomes
 * "#F69155".
 */
private fun DiscoverResponse.toPage(): DAppDiscoveryPage {
    val toEntry = { d: DiscoverDappDto ->
        DAppDiscoveryEntry(
            name = d.name,
            url = d.url,
            emoji = d.emoji,
            description = d.description,
            category = d.category,
            tag = d.tag,
            tvl = d.tvl,
            colorHex = d.colorHex,
            featured = d.featured
        )
    }
    return DAppDiscoveryPage(
        banner = banner?.let {
            DAppBanner(
                title = it.title,
                subtitle = it.subtitle,
                ctaLabel = it.ctaLabel,
                ctaUrl = it.ctaUrl,
                colorHex = it.colorHex ?: "#F69155"
            )
        },
        featured = featured.map(toEntry),
        categories = categories,
        byCategory = byCategory.mapValues { (_, v) ->
            v.map(toEntry)
        }
    )
}
