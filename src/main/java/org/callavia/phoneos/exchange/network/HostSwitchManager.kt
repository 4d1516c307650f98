package org.callavia.phoneos.exchange.network

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The active exchange line: the origin (scheme://host[:port]) that requests aimed at the exchange
 * hosts go to. Kept in SharedPreferences so the choice survives restarts.
 */
@Singleton
class HostSwitchManager @Inject constructor(
    @ApplicationContext context: Context
) {
    companion object {
        private const val PREFS_NAME = "exchange_host_switch"
        private const val KEY_ACTIVE_ORIGIN = "active_origin"
        const val PRIMARY_ORIGIN = "https://exchange.example"
        const val FALLBACK_ORIGIN = "https://auth.exchange.example"

        /** Hosts whose requests follow the active line. */
        val EXCHANGE_HOSTS = setOf("exchange.example", "auth.exchange.example")
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val activeOrigin: String
        get() = prefs.getString(KEY_ACTIVE_ORIGIN, null) ?: PRIMARY_ORIGIN

    fun setActiveOrigin(origin: String) {
        prefs.edit().putString(KEY_ACTIVE_ORIGIN, origin.trimEnd('/')).apply()
    }
}
