package org.callavia.phoneos.proai.tools

/**
 * JSON Schema type of a [ToolParam]; [jsonName] is the schema's `type` value.
 */
enum class ParamType(val jsonName: String) {
    STRING("string"),
    INTEGER("integer"),
}
