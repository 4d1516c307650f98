package org.callavia.phoneos.exchange.model

import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale

/**
 * Checks the app-selected locale first, falling back to the device default locale.
 */
fun isAppLocaleZh(): Boolean {
    val languages = AppCompatDelegate.getApplicationLocales()
    // An empty list means the app follows the system locale. Only the language is compared, so any
    // Chinese region matches.
    return if (!languages.isEmpty) {
        languages[0]?.language == "zh"
    } else {
        Locale.getDefault().language == "zh"
    }
}
