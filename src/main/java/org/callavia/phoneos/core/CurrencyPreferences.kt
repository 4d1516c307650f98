package org.callavia.phoneos.core

import android.content.Context
import org.callavia.phoneos.wallet.PriceApiService

/** The fiat currency prices are shown in, loaded at start and stored when the user picks one. */
object CurrencyPreferences {
    private const val PREFS_NAME = "callavia_settings"
    private const val KEY_CURRENCY = "display_currency"

    @Volatile
    private var currency = PriceApiService.DEFAULT_CURRENCY

    fun init(context: Context) {
        currency = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_CURRENCY, null) ?: PriceApiService.DEFAULT_CURRENCY
    }

    fun current(): String = currency

    fun set(context: Context, code: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_CURRENCY, code).apply()
        currency = code
    }
}
