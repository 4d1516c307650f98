/*
 * Builds the JSON tool description the model sees from a name, a description and a parameter list.
 */
package org.callavia.phoneos.proai.tools

import org.json.JSONArray
import org.json.JSONObject

/**
 * 工具参数 schema, 用 JSON Schema 描述参数.
 */
data class ToolSchema(
    val name: String,
    val description: String,
    val parameters: List<ToolParam> = emptyList()
) {
    fun toJson(): JSONObject {
        val props = JSONObject()
        val required = JSONArray()
        parameters.forEach { p ->
            props.put(p.name, p.toJsonProperty())
            // Names of required params are collected here; when there are none, the required key
            // is left out and only type and properties remain.
            if (p.required) required.put(p.name)
        }
        return JSONObject().apply {
            put("name", name)
            put("description", description)
            put("parameters", JSONObject().apply {
                put("type", "object")
                put("properties", props)
                if (required.length() > 0) put("required", required)
            })
        }
    }
}
