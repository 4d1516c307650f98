package org.callavia.phoneos.agent.provider

/** Serialization DTO for [ApiProvider]; enums are kept as their names. */
internal data class ApiProviderDto(
    val id: String,
    val name: String,
    val type: String,
    val apiUrl: String,
    val apiKey: String,
    val model: String,
    val capabilities: List<String>,
    val isDefault: Boolean,
    val isEnabled: Boolean,
) {
    /**
     * ProviderType.valueOf throws IllegalArgumentException on an unknown type name, which fails
     * the whole conversion, whereas unknown capability names are only dropped.
     */
    fun toDomain() = ApiProvider(
        id = id,
        name = name,
        type = ProviderType.valueOf(type),
        apiUrl = apiUrl,
        apiKey = apiKey,
        model = model,
        capabilities = capabilities.mapNotNull {
            // For example ["CODE", "X"] becomes {CODE}, and duplicate names collapse in the set.
            try { Capability.valueOf(it) } catch (_: Exception) { null }
        }.toSet(),
        isDefault = isDefault,
        isEnabled = isEnabled,
    )

    companion object {
        fun fromDomain(p: ApiProvider) = ApiProviderDto(
            id = p.id,
            name = p.name,
            type = p.type.name,
            apiUrl = p.apiUrl,
            apiKey = p.apiKey,
            model = p.model,
            capabilities = p.capabilities.map { it.name },
            isDefault = p.isDefault,
            isEnabled = p.isEnabled,
        )
    }
}
