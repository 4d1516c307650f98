package org.callavia.phoneos.agent.provider

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the multi-provider configuration store.
 *
 * Persists a list of ApiProvider entries as a JSON array under a single
 * SharedPreferences key. Exposes a reactive StateFlow of the providers.
 *
 * When no providers are stored, migrates the legacy single-key fields
 * (ai_api_key / ai_api_url / ai_model) into a single default provider.
 */
@Singleton
class APIKeyManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val KEY_PROVIDERS = "api_providers_v1"
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences("callavia_ai_settings", Context.MODE_PRIVATE)

    private val gson = Gson()
    private val _providers = MutableStateFlow<List<ApiProvider>>(emptyList())
    val providers: StateFlow<List<ApiProvider>> = _providers.asStateFlow()

    init {
        loadProviders()
        if (_providers.value.isEmpty()) {
            seedFromLegacySettings()
        }
    }

    private fun loadProviders() {
        val json = prefs.getString(KEY_PROVIDERS, null)
        if (json == null) {
            _providers.value = emptyList()
            return
        }
        try {
            val type = object : TypeToken<List<ApiProviderDto>>() {}.type
            // Gson returns null for an empty string, hence the fallback.
            val dtos: List<ApiProviderDto> = gson.fromJson(json, type) ?: emptyList()
            _providers.value = dtos.map { it.toDomain() }
        } catch (e: Exception) {
            // Unparseable JSON yields an empty list, so the legacy seeding in init runs, and the
            // next persist overwrites the stored value.
            _providers.value = emptyList()
        }
    }

    private fun persist() {
        val dtos = _providers.value.map { ApiProviderDto.fromDomain(it) }
        // apply() writes asynchronously; the StateFlow already holds the new list.
        prefs.edit().putString(KEY_PROVIDERS, gson.toJson(dtos)).apply()
    }

    /**
     * Read the legacy single-key fields and convert them into one default
     * provider entry. The legacy fields are left in place.
     */
    private fun seedFromLegacySettings() {
        val apiKey = prefs.getString("ai_api_key", "") ?: ""
        val apiUrl = prefs.getString("ai_api_url", "https://api.openai.com/v1")
            ?: "https://api.openai.com/v1"
        val model = prefs.getString("ai_model", "gpt-4o")
            ?: "gpt-4o"
        // The legacy fields are never cleared, so if every provider is later removed, the next
        // start finds an empty list and seeds this provider again.
        if (apiKey.isNotBlank()) {
            val provider = ApiProvider(
                name = "OpenAI",
                type = ProviderType.OPENAI,
                apiUrl = apiUrl,
                apiKey = apiKey,
                model = model,
                isDefault = true,
                isEnabled = true
            )
            _providers.value = listOf(provider)
            persist()
        }
    }

    fun addProvider(provider: ApiProvider) {
        val updated = _providers.value.toMutableList()
        // The first provider, or one marked default, becomes the only default
        if (updated.isEmpty() || provider.isDefault) {
            // A provider added first becomes the default even if passed with isDefault false, and
            // exactly one default remains.
            val normalized = updated.map { it.copy(isDefault = false) }.toMutableList()
            normalized.add(provider.copy(isDefault = true))
            _providers.value = normalized
        } else {
            updated.add(provider)
            _providers.value = updated
        }
        persist()
    }

    fun updateProvider(provider: ApiProvider) {
        val updated = _providers.value.map {
            if (it.id == provider.id) provider else it
        }
        _providers.value = updated
        persist()
    }

    fun removeProvider(id: String) {
        var updated = _providers.value.filter { it.id != id }
        // If we just removed the default, promote the first remaining
        val removedWasDefault = _providers.value.firstOrNull { it.id == id }?.isDefault == true
        // The removed entry's default flag is read from the list before removal; the first
        // remaining entry becomes default.
        if (removedWasDefault && updated.isNotEmpty()) {
            updated = updated.mapIndexed { i, p -> if (i == 0) p.copy(isDefault = true) else p }
        }
        _providers.value = updated
        persist()
    }

    fun setDefault(id: String) {
        // An id that matches nothing leaves no provider marked default.
        _providers.value = _providers.value.map { it.copy(isDefault = it.id == id) }
        persist()
    }

    /**
     * Capability-based selector. Returns the enabled default provider if it
     * supports the requested capability, otherwise the first enabled provider
     * that does, or else the first enabled provider.
     */
    fun selectProvider(capability: Capability): ApiProvider? {
        // With default A lacking VISION and enabled B having it, VISION selects B; if none
        // supports it, the first enabled provider is used.
        val enabled = _providers.value.filter { it.isEnabled }
        return enabled.firstOrNull { it.isDefault && it.supports(capability) }
            ?: enabled.firstOrNull { it.supports(capability) }
            ?: enabled.firstOrNull()
    }

    /**
     * Capabilities are ignored here; a disabled default is skipped for the first enabled provider.
     */
    fun getDefaultProvider(): ApiProvider? =
        _providers.value.firstOrNull { it.isDefault && it.isEnabled }
            ?: _providers.value.firstOrNull { it.isEnabled }

    fun getVisionProvider(): ApiProvider? = selectProvider(Capability.VISION)

    fun getTradingProvider(): ApiProvider? = selectProvider(Capability.TRADING)
}
