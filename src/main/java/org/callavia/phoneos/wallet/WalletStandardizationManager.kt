/*
 * Persists one on/off flag in app-private SharedPreferences; the property reads storage on every
 * access, so a value never written reads as DEFAULT_ENABLED.
 */
package org.callavia.phoneos.wallet

import android.content.Context
import android.content.SharedPreferences

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

/**
 * 钱包标准化 — 全局开关。
 *
 * 本开关只存一个布尔：
 *   - true  = 标准化开启
 *   - false = 标准化关闭
 *
 * 默认 true。SharedPreferences 持久化，进程重启后保持用户的选择。
 */
@Singleton
class WalletStandardizationManager @Inject constructor(
    @ApplicationContext context: Context,
) {
    companion object {
        private const val PREF_NAME = "wallet_standardization_prefs"
        private const val KEY_ENABLED = "standardization_enabled"
        const val DEFAULT_ENABLED = true   // 默认开启
    }

    /**
     * The setter writes via apply(), which updates this in-memory store at once and saves to disk
     * in the background.
     */
    private val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /** 当前是否开启钱包标准化。默认 true。 */
    var enabled: Boolean
        get() = sp.getBoolean(KEY_ENABLED, DEFAULT_ENABLED)
        set(on) = sp.edit().putBoolean(KEY_ENABLED, on).apply()
}
