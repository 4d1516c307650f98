package org.callavia.phoneos.agent.dissipative

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistent configuration manager for Dissipative Mode settings.
 * Uses SharedPreferences for simple key-value persistence.
 */
class DissipativeConfig(context: Context) {

    /**
     * These key strings are the stored names; renaming one leaves earlier saved values unread, so
     * getters fall back to their defaults.
     */
    companion object {
        const val PREFS_NAME = "dissipative_config"

        // Keys
        const val KEY_ENABLED = "enabled"
        /**
         * Stored as minutes; heartbeatIntervalMs widens to Long before multiplying, so the default
         * 15 gives 900000 ms.
         */
        const val KEY_HEARTBEAT_INTERVAL_MINUTES = "heartbeat_interval_minutes"
        const val KEY_MAX_GAS_PER_DAY_GWEI = "max_gas_per_day_gwei"
        const val KEY_AUTO_TRADE_ENABLED = "auto_trade_enabled"
        const val KEY_RISK_LEVEL = "risk_level"
        const val KEY_CHAIN_POLL_INTERVAL_MS = "chain_poll_interval_ms"
        const val KEY_ELIZAOS_URL = "elizaos_url"

        /**
         * Also returned when the stored string is null, so elizaOsUrl never yields null.
         */
        const val DEFAULT_ELIZAOS_URL = "https://agent-host.example/eliza"
    }

    /**
     * Setters use apply(), so getters see a new value at once while the disk write finishes
     * asynchronously.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Whether dissipative mode is enabled by the user. */
    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)
        set(value) { prefs.edit().putBoolean(KEY_ENABLED, value).apply() }

    /** Heartbeat scan interval in minutes (default 15). */
    var heartbeatIntervalMinutes: Int
        get() = prefs.getInt(KEY_HEARTBEAT_INTERVAL_MINUTES, 15)
        set(value) { prefs.edit().putInt(KEY_HEARTBEAT_INTERVAL_MINUTES, value).apply() }

    /** Max gas spend per day in Gwei (default 1_000_000). */
    var maxGasPerDayGwei: Long
        get() = prefs.getLong(KEY_MAX_GAS_PER_DAY_GWEI, 1_000_000L)
        set(value) { prefs.edit().putLong(KEY_MAX_GAS_PER_DAY_GWEI, value).apply() }

    /** Whether auto-trading is enabled. */
    var autoTradeEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_TRADE_ENABLED, false)
        set(value) { prefs.edit().putBoolean(KEY_AUTO_TRADE_ENABLED, value).apply() }

    /** Risk level, clamped to 0..3 on write (default 0). */
    var riskLevel: Int
        get() = prefs.getInt(KEY_RISK_LEVEL, 0)
        set(value) { prefs.edit().putInt(KEY_RISK_LEVEL, value.coerceIn(0, 3)).apply() }

    /** Chain poll interval in milliseconds (default 5000). */
    var chainPollIntervalMs: Long
        get() = prefs.getLong(KEY_CHAIN_POLL_INTERVAL_MS, 5000L)
        set(value) { prefs.edit().putLong(KEY_CHAIN_POLL_INTERVAL_MS, value).apply() }

    /** ElizaOS server URL. */
    var elizaOsUrl: String
        get() = prefs.getString(KEY_ELIZAOS_URL, DEFAULT_ELIZAOS_URL) ?: DEFAULT_ELIZAOS_URL
        set(value) { prefs.edit().putString(KEY_ELIZAOS_URL, value).apply() }

    /**
     * Returns the heartbeat interval as milliseconds (convenience).
     */
    val heartbeatIntervalMs: Long
        get() = heartbeatIntervalMinutes.toLong() * 60 * 1000L
}
