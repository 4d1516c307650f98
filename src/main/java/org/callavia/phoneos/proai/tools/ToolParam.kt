package org.callavia.phoneos.proai.tools

import org.json.JSONArray
import org.json.JSONObject

/**
 * One argument of a tool; [toJsonProperty] produces its JSON Schema property
 * (`type`, `description`, optional `enum` and `default`).
 */
data class ToolParam(
    val name: String,
    val type: ParamType,
    val description: String,
    val required: Boolean = false,
    val enumValues: List<String>? = null,
    val defaultNumber: Number? = null,
    val defaultString: String? = null,
) {
    fun toJsonProperty(): JSONObject = JSONObject().apply {
        put("type", type.jsonName)
        put("description", description)
        // An empty list is treated like null, so no enum is emitted.
        if (!enumValues.isNullOrEmpty()) {
            put("enum", JSONArray(enumValues))
        }
        if (defaultNumber != null) put("default", defaultNumber)
        // Both defaults share the "default" key, so if both are set the string overwrites the
        // number.
        if (defaultString != null) put("default", defaultString)
    }
}
