/*
 * Keeps two one-shot boolean flags in a private SharedPreferences file. The self-heal marker, once
 * set, is never cleared here; the migration hint is set once and cleared by the first read that
 * finds it. Writes use apply(), so in-process reads see them at once while the disk write happens
 * later.
 */
package org.callavia.phoneos

import android.content.Context

/**
 * 一次性自愈标记与迁移提示标记。
 */
internal object SelfHealPrefs {
    private const val PREFS = "probe_selfheal"
    private const val KEY = "bound_selfheal_v1"

    fun done(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false)

    fun markDone(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, true).apply()
    }

    /**
     * 迁移提示标记: 一次性, 读取后即清除.
     */
    private const val KEY_HINT = "migration_hint_pending"

    /** 标记迁移提示待处理. */
    fun markMigrationHint(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_HINT, true).apply()
    }

    /** 读 + 立刻 consume (一次性). 返回是否有待处理的提示. */
    fun consumeMigrationHint(ctx: Context): Boolean {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val pending = p.getBoolean(KEY_HINT, false)
        // Clears only when set, so a second call returns false until markMigrationHint runs again.
        if (pending) p.edit().putBoolean(KEY_HINT, false).apply()
        return pending
    }
}
