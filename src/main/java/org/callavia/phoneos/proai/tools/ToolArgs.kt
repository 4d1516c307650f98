package org.callavia.phoneos.proai.tools

import org.json.JSONObject

/**
 * Thin helper wrapping the JSON `arguments` payload of an OpenAI-style
 * `tool_calls[].function.arguments`. Provides *defaulted* accessors so the
 * concrete tools don't have to wrestle `optInt(key, 0)` / `optString(key, null)`
 * dance. [string] returns the default when the key is absent, so callers can
 * distinguish "agent forgot the field" from "agent passed the value".
 */
class ToolArgs(private val raw: JSONObject) {

    /**
     * A present key always yields a non-null String, even when default is null, so a null result
     * means the key was absent.
     */
    fun string(key: String, default: String? = null): String? =
        if (raw.has(key)) raw.optString(key, default ?: "") else default

    /**
     * These accessors return default both when the key is absent and when its value can't be read
     * as the requested type.
     */
    fun int(key: String, default: Int = 0): Int = raw.optInt(key, default)
    fun long(key: String, default: Long = 0L): Long = raw.optLong(key, default)
    fun double(key: String, default: Double = 0.0): Double = raw.optDouble(key, default)
    fun bool(key: String, default: Boolean = false): Boolean = raw.optBoolean(key, default)
    fun has(key: String): Boolean = raw.has(key)

    companion object {
        fun fromJson(json: String): ToolArgs = ToolArgs(JSONObject(json))
        fun empty(): ToolArgs = ToolArgs(JSONObject())
    }
}
