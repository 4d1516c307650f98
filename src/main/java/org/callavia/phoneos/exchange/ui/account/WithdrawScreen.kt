package org.callavia.phoneos.exchange.ui.account

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.GreenBuy
import org.callavia.phoneos.ui.theme.orangeCta
import org.callavia.phoneos.ui.theme.RedSell

// ── 提币页入口 ────────────────────────────────────────────────────────────────
// 选币 / 网络 / 表单 / 手续费概要 / 提币记录。

@Composable
fun WithdrawScreen(
    coinName: String? = null,
    onBack: () -> Unit,
    viewModel: WithdrawViewModel = hiltViewModel(),
) {
    // 页面防截屏
    org.callavia.phoneos.ui.screen.components.SecureFlagEffect()
    val state by viewModel.state.collectAsState()
    val ctx = LocalContext.current

    // The effect reruns whenever coinName changes. A null coinName is passed to load unchanged.
    LaunchedEffect(coinName) { viewModel.load(coinName) }
    // The effect reruns only when the value of success changes. The same message arriving twice in
    // a row without the value changing in between produces only one toast.
    LaunchedEffect(state.success) { state.success?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() } }
    // This toast is keyed on the error value in the same way as the success toast, so a repeated
    // identical error toasts only once unless the value changes in between.
    LaunchedEffect(state.error) { state.error?.let { Toast.makeText(ctx, it, Toast.LENGTH_LONG).show() } }

    Column(Modifier.fillMaxSize().background(CallaViaTheme.ex.card).windowInsetsPadding(WindowInsets.systemBars)) {
        Row(
            Modifier.fillMaxWidth().background(CallaViaTheme.ex.card).padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = CallaViaTheme.ex.textPrimary) }
            Text(stringResource(R.string.withdraw_title), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.titleLarge, fontWeight = FontWeight.Bold)
        }

        // ime padding + 滚动由此 Column 承担
        Column(
            Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(ExchangeStyle.Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 绑定旧账户提示横幅
            org.callavia.phoneos.exchange.ui.binding.BindOldAccountBanner()
            // 币种选择（点击开 picker）
            Card(
                Modifier.fillMaxWidth().clickable { viewModel.openCoinSheet() },
                shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.card),
            ) {
                Column(Modifier.padding(ExchangeStyle.Spacing.lg)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Surface(Modifier.size(24.dp), shape = RoundedCornerShape(50), color = orangeCta) {
                            Box(contentAlignment = Alignment.Center) { Text("P", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.sp) }
                        }
                        Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
                        Text(stringResource(R.string.withdraw_select_coin), color = CallaViaTheme.ex.textPrimary, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.weight(1f))
                        Icon(Icons.Filled.KeyboardArrowDown, null, tint = CallaViaTheme.ex.textSecondary)
                    }
                    Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                    Text(state.selectedCoin, color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.titleSmall, fontWeight = FontWeight.Bold)
                }
            }

            // 网络协议
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.card)) {
                Column(Modifier.padding(ExchangeStyle.Spacing.lg)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Surface(Modifier.size(24.dp), shape = RoundedCornerShape(50), color = orangeCta) {
                            Box(contentAlignment = Alignment.Center) { Text("N", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.sp) }
                        }
                        Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
                        Text(stringResource(R.string.withdraw_network), color = CallaViaTheme.ex.textPrimary, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                    val networks = listOf("PRO", "BSC", "ETH", "TRON", "SOL")
                    // 网络横向滚动
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The key lambda requires every network name to be unique. indexOf returns
                        // the first match, so a list position is the chain index passed to
                        // selectChain and compared with selectedChainIndex. Reordering or
                        // inserting entries changes which chain each label selects.
                        items(networks, key = { it }) { net ->
                            val i = networks.indexOf(net)
                            Row(
                                Modifier.clickable { viewModel.selectChain(i) },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(
                                    selected = state.selectedChainIndex == i,
                                    onClick = { viewModel.selectChain(i) },
                                    colors = RadioButtonDefaults.colors(selectedColor = orangeCta),
                                )
                                Text(net, color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.caption, maxLines = 1, softWrap = false)
                            }
                        }
                    }
                }
            }

            // 表单
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.card)) {
                WithdrawFormContent(viewModel, state)
            }

            // 手续费 / 到账概要
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.card)) {
                Column(Modifier.padding(ExchangeStyle.Spacing.lg)) {
                    Text(stringResource(R.string.withdraw_section_summary), color = CallaViaTheme.ex.textPrimary, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                    // The fee is labelled with the currently selected coin's name.
                    SummaryRow(stringResource(R.string.withdraw_fee_label), "${state.fee} ${state.selectedCoin}")
                    // An amount that does not parse, such as an empty field or "abc", counts as 0
                    // here, so the receive row shows 0 rather than failing.
                    val amt = state.amount.toDoubleOrNull() ?: 0.0
                    // The receive amount is clamped at zero so a fee larger than the amount never
                    // shows a negative figure. For example, amount 5 with fee 0.5 gives 4.5, and
                    // amount 0.3 with fee 0.5 gives 0.
                    val receiveAmt = (amt - state.fee).coerceAtLeast(0.0)
                    SummaryRow(stringResource(R.string.withdraw_receive_label), "${formatAssetAmt(receiveAmt)} ${state.selectedCoin}")
                }
            }

            // 确认框
            if (state.showConfirmDialog) WithdrawConfirmDialog(state, viewModel)

            // 资金密码输入门
            org.callavia.phoneos.exchange.security.FundPasswordGate(
                state.pendingFundPwd,
                { pwd -> viewModel.submitWithdraw(pwd) },
                { viewModel.cancelFundPwd() },
            )
            // 资金密码错→重置弹窗：10513 锁了/10521 未设，否则"错误"。
            // 标题/文案先解析进变量。
            val resetActive = remember { mutableStateOf(false) }
            // These strings are resolved on every composition, whether or not an error code is
            // currently present.
            val fpWrongTitle = stringResource(R.string.withdraw_fundpwd_wrong_title)
            val fpWrongMsg = stringResource(R.string.withdraw_fundpwd_wrong_msg)
            val fpWrongBtn = stringResource(R.string.withdraw_fundpwd_reset_btn)
            val fpNoSetTitle = stringResource(R.string.withdraw_fundpwd_notset_title)
            val fpNoSetMsg = stringResource(R.string.withdraw_fundpwd_notset_msg)
            val fpNoSetBtn = stringResource(R.string.withdraw_fundpwd_setnow_btn)
            val fpLockedTitle = stringResource(R.string.withdraw_fundpwd_locked_title)
            val fpLockedMsg = stringResource(R.string.withdraw_fundpwd_locked_msg)
            val fpLockedBtn = stringResource(R.string.withdraw_fundpwd_reset_now_btn)
            val fpCancel = stringResource(R.string.dialog_cancel)
            state.fundPwdErrCode?.let { code ->
                val (title, msg, action) = when (code) {
                    // This code selects the locked wording and the reset-now button.
                    10513 -> Triple(fpLockedTitle, fpLockedMsg, fpLockedBtn)
                    // This code selects the not-set wording and the set-now button. Any other code
                    // falls through to the generic wrong-password wording.
                    10521 -> Triple(fpNoSetTitle, fpNoSetMsg, fpNoSetBtn)
                    else -> Triple(fpWrongTitle, fpWrongMsg, fpWrongBtn)
                }
                // Dismissing or cancelling only clears the error code. The action button clears
                // the code first and then opens the reset flow, so the alert closes before the
                // reset flow shows.
                org.callavia.phoneos.ui.screen.components.ExchangeAlertDialog(
                    { viewModel.clearFundPwdErr() },
                    title,
                    msg,
                    action,
                    { viewModel.clearFundPwdErr(); resetActive.value = true },
                    fpCancel,
                    { viewModel.clearFundPwdErr() },
                )
            }
            // 资金密码重置流
            org.callavia.phoneos.exchange.security.FundPasswordResetFlow(
                resetActive.value,
                { np -> viewModel.submitFundPwdReset(np); resetActive.value = false },
                { resetActive.value = false },
            )

            // 选币 sheet
            if (state.showCoinSheet) {
                // Picking a coin selects it and then closes the sheet in the same tap.
                WithdrawCoinSheet(
                    coins = state.withdrawCoins,
                    selected = state.selectedCoin,
                    onPick = { viewModel.selectCoin(it); viewModel.closeCoinSheet() },
                    onDismiss = { viewModel.closeCoinSheet() },
                )
            }
            // 地址簿 sheet
            if (state.showAddressBook) {
                // The address book receives the currently selected coin, so its contents follow
                // the coin chosen in the picker.
                WithdrawAddressBookSheet(
                    coin = state.selectedCoin,
                    loading = state.addressBookLoading,
                    addresses = state.addressBook,
                    onPick = { viewModel.pickAddress(it) },
                    onDismiss = { viewModel.closeAddressBook() },
                )
            }

            // The button is disabled while a submission is running, when the address is blank, or
            // when the amount is unparseable, zero or negative.
            val canSubmit = !state.isSubmitting && state.address.isNotBlank()
                && (state.amount.toDoubleOrNull() ?: 0.0) > 0
            // Tapping the button only opens the confirm dialog. The actual submission goes through
            // the fund password gate above, which calls submitWithdraw with the entered password.
            Button(
                onClick = { viewModel.requestConfirm() },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = canSubmit,
                shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = orangeCta),
            ) {
                // The spinner replaces the label only while a submission is running. The button is
                // already disabled in that state by canSubmit.
                if (state.isSubmitting) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                } else Text(stringResource(R.string.withdraw_title), color = Color.White, fontWeight = FontWeight.Bold)
            }

            if (state.history.isNotEmpty()) {
                Text(stringResource(R.string.withdraw_history_title), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.SemiBold)
                // At most the first 10 records are shown. Any further entries in history are not
                // rendered.
                state.history.take(10).forEach { rec ->
                    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.card)) {
                        Row(Modifier.fillMaxWidth().padding(ExchangeStyle.Spacing.md), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(rec.coinName, color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.caption, fontWeight = FontWeight.Medium)
                                // The address is cut to 16 characters, and "..." is appended even
                                // when the address is shorter than that. A null address shows "-".
                                Text(rec.address?.take(16)?.plus("...") ?: "-", color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro, fontFamily = FontFamily.Monospace)
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                Text("${rec.amount}", color = RedSell, fontSize = ExchangeStyle.Type.caption, fontWeight = FontWeight.Bold)
                                // Only status 6 is shown as completed. Every other status value,
                                // including ones not listed anywhere, displays as processing.
                                val isDone = rec.status == 6
                                Text(
                                    if (isDone) stringResource(R.string.common_completed)
                                    else stringResource(R.string.common_processing),
                                    color = if (isDone) GreenBuy else CallaViaTheme.ex.textSecondary,
                                    fontSize = ExchangeStyle.Type.micro,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
