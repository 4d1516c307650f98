/*
 * Builds a callback tied to the current activity that checks biometric availability on every call.
 * Depending on the result, it either passes the action through the authentication result or runs
 * it at once.
 */
package org.callavia.phoneos.wallet.lock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import org.callavia.phoneos.ui.screen.components.BiometricGate

/**
 * 交易签名生物识别守卫（UI 层入口）
 *
 * 用法（Composable 内）：
 *   val gate = rememberWalletSignGate()
 *   Button(onClick = { gate("确认签名") { doSign() } })
 *
 * 行为：
 * - 生物识别可用 → 弹出系统验证，成功后执行 onApproved，失败/取消不执行
 * - 生物识别不可用或当前上下文不是 FragmentActivity → 直接执行 onApproved（降级放行）
 */
@Composable
fun rememberWalletSignGate(): (subtitle: String, onApproved: () -> Unit) -> Unit {
    val context = LocalContext.current
    val activity = context as? FragmentActivity

    // Keyed on the activity, so the lambda is rebuilt when the hosting activity changes instead of
    // keeping an old one.
    return remember(activity) {
        { subtitle: String, onApproved: () -> Unit ->
            if (activity != null &&
                BiometricGate.checkAvailability(activity) == BiometricGate.BiometricAvailability.AVAILABLE
            ) {
                // The result arrives through a callback, so onApproved runs later, after the gate
                // call has returned. Any result other than Success drops the action without
                // notice.
                BiometricGate.authenticate(activity, "签名确认", subtitle) { result ->
                    if (result is BiometricGate.Result.Success) {
                        onApproved()
                    }
                }
            } else {
                onApproved()
            }
        }
    }
}
