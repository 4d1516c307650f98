/*
 * Decides whether the wallet should be locked by comparing how long the app stayed in the
 * background with a fixed threshold. The result is exposed as a read-only flow. Callers must
 * report each background entry before the matching foreground return; otherwise the elapsed time
 * is measured from an older timestamp.
 */
package org.callavia.phoneos.wallet.lock

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.callavia.phoneos.ui.screen.components.FaceUnlockPreferences

/**
 * 钱包锁定状态管理
 *
 * 规则：
 * - 初始状态不锁定
 * - 已开启人脸身份验证时，App 进入后台 ≥ [LOCK_TIMEOUT_MS] 后切前台 → 锁定
 * - App 在 [LOCK_TIMEOUT_MS] 内切后台再回来 → 不锁定
 */
@Singleton
class WalletLockState @Inject constructor() {

    companion object {
        /** 后台停留阈值（毫秒）：5 分钟 = 300000 ms */
        const val LOCK_TIMEOUT_MS = 300_000L
    }

    private val _isLocked = MutableStateFlow(false)
    val isLocked: StateFlow<Boolean> = _isLocked.asStateFlow()

    /**
     * Starts at construction time, so a foreground call with no earlier background call measures
     * the time since this singleton was created.
     */
    @Volatile
    private var lastBackgroundAt = System.currentTimeMillis()

    /** App 进入后台时调用，记录时间戳 */
    fun onEnterBackground() {
        lastBackgroundAt = System.currentTimeMillis()
    }

    /**
     * App 回到前台时调用，判断是否应锁定。
     *
     * 锁定条件：所有条件同时满足才触发，任一不满足即不锁定
     * 1. [hasWallet] — 钱包存在
     * 2. [FaceUnlockPreferences.enabled] — 用户已开启人脸身份验证
     * 3. 后台停留 ≥ [LOCK_TIMEOUT_MS]
     */
    fun onEnterForeground(hasWallet: Boolean) {
        if (!hasWallet) return
        if (!FaceUnlockPreferences.enabled.value) return
        // For example, background at 1,000,000 ms and foreground at 1,300,000 ms gives 300,000,
        // which meets the threshold and locks; 299,999 would not.
        val bgMs = System.currentTimeMillis() - lastBackgroundAt
        if (bgMs >= LOCK_TIMEOUT_MS) {
            // Nothing in this method sets the flag back to false; only unlock clears it.
            _isLocked.value = true
            Log.i("WalletLock", "退后台 ${bgMs}ms ≥ ${LOCK_TIMEOUT_MS}ms → 钱包锁定")
        }
    }

    /** 解除锁定并重置后台时间戳 */
    fun unlock() {
        _isLocked.value = false
        // Resetting the timestamp stops a later foreground call without a new background call from
        // locking again straight away.
        lastBackgroundAt = System.currentTimeMillis()
    }
}
