package org.callavia.phoneos.agent.provider

import java.util.UUID

/**
 * A configured API provider. Persisted to SharedPreferences as a JSON
 * array by APIKeyManager.
 *
 * Capabilities default to `type.defaultCapabilities`.
 */
data class ApiProvider(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val type: ProviderType,
    val apiUrl: String,
    val apiKey: String,
    val model: String,
    val capabilities: Set<Capability> = type.defaultCapabilities,
    val isDefault: Boolean = false,
    val isEnabled: Boolean = true
) {
    /** A short label for the provider. Hides the API key. */
    fun displaySummary(): String = "$name · $model"

    /** Returns true if this provider is allowed to handle the given capability. */
    fun supports(capability: Capability): Boolean = capability in capabilities
}
