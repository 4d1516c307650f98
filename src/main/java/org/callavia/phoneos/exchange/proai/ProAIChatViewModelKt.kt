/*
 * Sets up a Preferences DataStore named proai_settings as a Context extension, plus the keys for
 * three on/off settings and one text setting stored in it.
 */
package org.callavia.phoneos.exchange.proai

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

// ─── DataStore ────────────────────────────────────────────────────────────────

internal val Context.proaiPrefs by preferencesDataStore("proai_settings")

/**
 * Values are stored under these string names, so renaming one leaves any value already saved under
 * the old name unread.
 */
internal val KEY_AUTO_SPEAK          = booleanPreferencesKey("auto_speak")
internal val KEY_DEFAULT_VOICE_MODE  = booleanPreferencesKey("default_voice_mode")
internal val KEY_CONFIRM_TRADES      = booleanPreferencesKey("confirm_trades")
internal val KEY_AI_MODEL            = stringPreferencesKey("ai_model")
