/*
 * Decides from AuthManager's bound status alone whether the bind prompt appears, and turns a tap
 * into a broadcast on BindingFlowSignal for whoever handles navigation.
 */
package org.callavia.phoneos.exchange.ui.binding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.callavia.phoneos.exchange.network.AuthManager

/**
 * 绑定旧账号入口 ViewModel —— 仅判断是否需要显示，不依赖网络。
 */
@HiltViewModel
class BindPromptViewModel @Inject constructor(
    private val authManager: AuthManager,
) : ViewModel() {

    /** 当前账号未绑定 → true，已绑定为 false */
    val shouldShow: Boolean get() = !authManager.isBoundAccount()

    /** 进入绑定流程——由 UI 层监听并导航 */
    fun goBind() {
        // 通过 BindingFlowSignal 广播导航意图
        viewModelScope.launch {
            // Launched in viewModelScope because emit suspends, so it is cancelled if the
            // ViewModel is cleared first.
            BindingFlowSignal.emit("navigate_to_binding")
        }
    }
}
