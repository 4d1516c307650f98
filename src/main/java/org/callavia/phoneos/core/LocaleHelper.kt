package org.callavia.phoneos.core

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * The app's language: one of `zh-CN`, `zh-TW`, `en`, saved under [Constants.KEY_LANGUAGE] once the user picks it,
 * and applied as the per-app locale (read back through `AppCompatDelegate.getApplicationLocales()`).
 */
object LocaleHelper {
    private const val PREFS_NAME = "callavia_settings"

    fun hasUserPickedLanguage(context: Context): Boolean =
        prefs(context).contains(Constants.KEY_LANGUAGE)

    /** The saved tag, or the one of the three closest to the system language. */
    fun savedLanguageTag(context: Context): String =
        prefs(context).getString(Constants.KEY_LANGUAGE, null) ?: systemTag(Locale.getDefault())

    /** Called before the activity's super.onCreate, so its first frame is drawn in the saved language. */
    fun applySavedLocale(activity: Activity) {
        val tag = prefs(activity).getString(Constants.KEY_LANGUAGE, null) ?: return
        if (AppCompatDelegate.getApplicationLocales().toLanguageTags() != tag) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
        }
        val locale = Locale.forLanguageTag(tag)
        Locale.setDefault(locale)
        val config = activity.resources.configuration
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        activity.resources.updateConfiguration(config, activity.resources.displayMetrics)
    }

    /** Saves the tag, applies it and recreates the activity in that language. */
    fun switchLanguage(activity: Activity, tag: String) {
        prefs(activity).edit(commit = true) { putString(Constants.KEY_LANGUAGE, tag) }
        applySavedLocale(activity)
        activity.recreate()
    }

    private fun systemTag(locale: Locale): String = when {
        locale.language != "zh" -> "en"
        locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO") -> "zh-TW"
        else -> "zh-CN"
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
