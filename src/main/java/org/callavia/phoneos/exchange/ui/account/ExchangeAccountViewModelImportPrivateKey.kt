/*
 * Imports a hex private key into the wallet manager's next free slot, makes that slot active and
 * re-authenticates before refreshing the view model. Progress and errors go through the shared
 * _state, which holds isImporting and an error code. The steps run in a fixed order: check for a
 * slot, store, activate, clear tokens, authenticate, reload, then call back.
 */
package org.callavia.phoneos.exchange.ui.account

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update
import org.callavia.phoneos.wallet.importFromPrivateKey

/**
 * 导入私钥并切换到新钱包。
 *
 * 流程：① 取下一个可用槽位，无可用槽位则报 wallet_limit_reached；
 * ② 以该槽位派生并存储钱包；③ 切换到该槽位、清除登录令牌并重新认证，
 * 然后刷新账户列表与数据并回调 onSwitched。失败则报 pk_invalid。
 */
suspend fun ExchangeAccountViewModel.importPrivateKeyAndSwitch(
    tag: String,                       // 日志标签
    pkHex: String,                     // 私钥(十六进制)
    onSwitched: () -> Unit,            // 切换完成后的回调
) {
    // Only the key length is logged, so the key itself never reaches the log.
    Log.i(tag, "1/6 click: pkLen=${pkHex.length} (脱敏, 不打印私钥)")

    // ① 无可用槽位(-1)时报 wallet_limit_reached，不导入、不切换
    val next = walletManager.nextAvailableIndex()
    Log.i(tag, "2/6 nextIndex=$next")
    if (next == -1) {
        Log.w(tag, "STOP: wallet_limit_reached (已达 3 个上限, 需先删一个)")
        _state.update { it.copy(isImporting = false, error = "wallet_limit_reached") }
        return
    }

    _state.update { it.copy(isImporting = true, error = null) }
    try {
        // ② 派生并存储于 nextIndex
        val addr = walletManager.importFromPrivateKey(pkHex, next)
        Log.i(tag, "3/6 derived+stored addr=$addr @idx=$next isAsset=${walletManager.isAssetWallet(next)}")

        // ③ 切换到该槽位并重新认证
        walletManager.setActiveAccountIndex(next)
        Log.i(tag, "4/6 setActive=$next")

        // Tokens are cleared first, so ensureAuthenticated starts without the previous account's
        // tokens.
        authManager.clearTokens()
        repository.ensureAuthenticated()
        Log.i(tag, "5/6 ensureAuthenticated done")

        // 刷新账户列表与数据
        loadAccountList()
        loadData()
        // isImporting is reset before onSwitched runs.
        _state.update { it.copy(isImporting = false) }
        Log.i(tag, "6/6 refresh done -> onSwitched()")
        onSwitched()
    } catch (e: CancellationException) {
        _state.update { it.copy(isImporting = false) }
        // Cancellation is rethrown because CancellationException is an Exception; without this
        // branch, the next catch would swallow it and report pk_invalid.
        throw e
    } catch (e: Exception) {
        // 任何失败都记为 pk_invalid，不切换
        Log.e(tag, "FAIL import: ${e.message}", e)
        // Failures in later steps, such as authentication or reloading, are also reported as
        // pk_invalid.
        _state.update { it.copy(isImporting = false, error = "pk_invalid") }
    }
}
