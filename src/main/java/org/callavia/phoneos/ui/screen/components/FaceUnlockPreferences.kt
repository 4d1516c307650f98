/*
 * Holds whether face unlock is switched on, as a Compose-observable boolean backed by an encrypted
 * preferences file. Call init first, because until then the state reads false. setEnabled and
 * forceDisable change the in-memory state first and then persist it through obtain. If a write
 * fails, the UI keeps the new value while the disk keeps the old one.
 */
package org.callavia.phoneos.ui.screen.components

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * FaceUnlockPreferences —— "面部识别" 开关的持久化状态 + 自动回退。
 *
 * (a) 持久化：**EncryptedSharedPreferences**（文件名 `callavia_security_enc`）。
 *     **保留 catch + delete 自恢复**：读取失败时删除 prefs 文件并回退为 OFF。
 * (b) 状态：Compose 可观察的 [enabled]，
 *     可通过 [forceDisable] 强制置 false。
 */
object FaceUnlockPreferences {
    private const val PREFS_NAME = "callavia_security_enc"
    private const val KEY_FACE_UNLOCK = "face_unlock_enabled"
    private const val TAG = "FaceUnlockPrefs"

    /**
     * Process-wide state shared by all callers; enabled exposes it read-only, so only the methods
     * here can change it.
     */
    private val mutableEnabled: MutableState<Boolean> = mutableStateOf(false)
    val enabled: State<Boolean> get() = mutableEnabled

    /**
     * 启动时读 EncryptedSharedPreferences 注初始态。任何失败 = 删旧文件 + 默认 false。
     */
    fun init(context: Context) {
        try {
            val prefs = obtain(context)
            mutableEnabled.value = prefs.getBoolean(KEY_FACE_UNLOCK, false)
            Log.i(TAG, "init enabled=${mutableEnabled.value}")
        } catch (e: Throwable) {
            Log.e(TAG, "init failed, falling back to OFF (deleted corrupt prefs)", e)
            // Deleting the file lets the next obtain start from an empty store; a failure while
            // deleting is ignored, so init never throws.
            try { context.deleteSharedPreferences(PREFS_NAME) } catch (_: Throwable) {}
            mutableEnabled.value = false
        }
    }

    /** UI 写入：同步 Compose state + 写磁盘。 */
    fun setEnabled(context: Context, enabled: Boolean) {
        mutableEnabled.value = enabled
        try {
            // apply writes to disk asynchronously, so disk errors are not caught here; only
            // failures while building the encrypted store reach the catch.
            obtain(context).edit().putBoolean(KEY_FACE_UNLOCK, enabled).apply()
            Log.i(TAG, "setEnabled=$enabled")
        } catch (e: Throwable) {
            Log.e(TAG, "setEnabled failed", e)
        }
    }

    /**
     * 自动回退：强制置 false + 写盘。
     * 幂等：已经 false 直接 return。
     */
    fun forceDisable(context: Context) {
        if (!mutableEnabled.value) return
        mutableEnabled.value = false
        try {
            obtain(context).edit().putBoolean(KEY_FACE_UNLOCK, false).apply()
            Log.w(TAG, "forceDisable: NO_LOCK_SCREEN or UNSUPPORTED, toggle auto-OFF")
        } catch (_: Throwable) {}
    }

    /**
     * 拿 EncryptedSharedPreferences 实例。每次调用都重新构造 MasterKey + EncryptedSP，
     * 不长期持有 SP 实例。
     */
    private fun obtain(context: Context): SharedPreferences {
        // Key names use deterministic AES256-SIV, so the same name always maps to the same stored
        // entry; values use AES256-GCM.
        return EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }
}
