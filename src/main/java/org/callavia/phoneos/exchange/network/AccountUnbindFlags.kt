/*
 * Keeps two boolean flags per wallet address in one private SharedPreferences file. One flag says
 * automatic login should be skipped, and the other says exchange account setup is done. Each key
 * is a prefix plus the address lowercased with Locale.ROOT, so "0xAB" and "0xab" share a flag
 * whatever the device locale is. Writes use apply(), which returns before the data reaches disk.
 */
package org.callavia.phoneos.exchange.network

import android.content.Context
import android.content.SharedPreferences

import java.util.Locale

/**
 * 按钱包地址（不区分大小写）标记"用户曾主动解绑过，不应再自动登录"。
 */
internal object AccountUnbindFlags {
    private const val PREFS = "probe_selfheal"
    private const val KEY_PREFIX = "unbound_no_autologin:"

    private fun key(addr: String) = KEY_PREFIX + addr.lowercase(Locale.ROOT)

    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun mark(ctx: Context, addr: String) {
        sp(ctx).edit().putBoolean(key(addr), true).apply()
    }

    fun isSet(ctx: Context, addr: String): Boolean =
        sp(ctx).getBoolean(key(addr), false)

    /**
     * Only the auto-login flag can be cleared, because no method here removes the setup flag.
     */
    fun clear(ctx: Context, addr: String) {
        sp(ctx).edit().remove(key(addr)).apply()
    }

    // 按钱包地址标记已完成 exchange 账号设定
    private const val KEY_SETUP = "exchange_setup:"
    private fun keySetup(addr: String) = KEY_SETUP + addr.lowercase(Locale.ROOT)
    fun markSetup(ctx: Context, addr: String) {
        sp(ctx).edit().putBoolean(keySetup(addr), true).apply()
    }
    fun isSetup(ctx: Context, addr: String): Boolean =
        sp(ctx).getBoolean(keySetup(addr), false)
}
