/*
 * Holds one country's flag, names, dialing code and ISO code, and tests it against a search query.
 */
package org.callavia.phoneos.exchange.ui.binding

import java.util.Locale
import org.callavia.phoneos.exchange.model.isAppLocaleZh

data class Country(
    val flag: String,
    val nameEn: String,
    val nameZh: String,
    val dial: String,     // 拨号代码不含 "+"
    val iso: String,      // ISO-3166 国家代码
) {
    val displayName get() = if (isAppLocaleZh()) nameZh else nameEn
    fun matches(q: String): Boolean {
        if (q.isBlank()) return true
        val needle = q.trim().lowercase(Locale.ROOT).removePrefix("+")
        // The Chinese name is matched against the trimmed raw query; the other fields use the
        // lowercased needle, so "+86" matches dial "86".
        return nameEn.lowercase(Locale.ROOT).contains(needle) || nameZh.contains(q.trim()) || dial.contains(needle) || iso.lowercase(Locale.ROOT).contains(needle)
    }
}
