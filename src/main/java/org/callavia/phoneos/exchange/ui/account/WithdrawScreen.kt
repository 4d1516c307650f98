/*
 * Renders the withdraw page from the WithdrawViewModel state flow: a coin card, network radio
 * chips, the address and amount form, a fee and receive summary, the submit button and up to ten
 * history records. Every tap or keystroke calls a view-model method, and the UI redraws only what
 * the new state holds, so the view model owns every field, flag and sheet's visibility. Submission
 * runs through overlays that appear only while their state fields are set: a confirm dialog where
 * the address tail must be typed again, the fund password gate driven by pendingFundPwd, and an
 * error dialog keyed on fundPwdErrCode. That error dialog can start a password reset flow whose
 * visibility is held in a local remembered flag rather than in the view model.
 */
package org.callavia.phoneos.exchange.ui.account

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedFilterChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import java.util.Locale
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.CoinAddressBean
import org.callavia.phoneos.exchange.model.CoinConfig
import org.callavia.phoneos.ui.screen.components.ExchangeCustomDialog
import org.callavia.phoneos.ui.screen.components.ExchangeSecondaryButton
import org.callavia.phoneos.ui.screen.components.ExchangeTextField
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.GreenBuy
import org.callavia.phoneos.ui.theme.RedSell
import org.callavia.phoneos.ui.theme.SpacingTokens
import org.callavia.phoneos.ui.theme.orangeCta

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
    // Each new WithdrawUiState from the view model recomposes the whole screen; every value read
    // below comes from this one snapshot.
    val state by viewModel.state.collectAsState()
    val ctx = LocalContext.current

    // Reloads only when coinName changes, so recompositions and state updates don't reload. A null
    // coinName is passed to load as it is.
    LaunchedEffect(coinName) { viewModel.load(coinName) }
    // LaunchedEffect restarts only when its key changes, so the same success text emitted twice in
    // a row shows one toast unless the state goes through another value in between.
    LaunchedEffect(state.success) { state.success?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() } }
    // Errors use the longer toast duration. Like success, a repeated identical error only shows
    // again after state.error has changed to some other value.
    LaunchedEffect(state.error) { state.error?.let { Toast.makeText(ctx, it, Toast.LENGTH_LONG).show() } }

    // The system-bar insets are applied on the outer column, so the header and the scrolling body
    // both sit inside the status and navigation bars.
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
                // The whole card is clickable and opens the coin sheet; the text under the header
                // is the view model's current selectedCoin, shown as stored.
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
                    // The five network names are fixed here and don't depend on the selected coin,
                    // so every coin offers the same chains.
                    val networks = listOf("PRO", "BSC", "ETH", "TRON", "SOL")
                    // 网络横向滚动
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The key lambda requires every network name to be unique; the name is the
                        // chain code the view model stores.
                        items(networks, key = { it }) { net ->
                            Row(
                                Modifier.clickable { viewModel.selectChain(net) },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Both the row and the radio call selectChain, so a tap on the
                                // label also selects. Selection is plain string equality with
                                // state.selectedChain, so a stored chain in any other case or
                                // spelling marks no chip.
                                RadioButton(
                                    selected = state.selectedChain == net,
                                    onClick = { viewModel.selectChain(net) },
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
                // The form gets the view model and the same state snapshot; its fields show only
                // what the view model writes back.
                WithdrawFormContent(viewModel, state)
            }

            // 手续费 / 到账概要
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.card)) {
                Column(Modifier.padding(ExchangeStyle.Spacing.lg)) {
                    Text(stringResource(R.string.withdraw_section_summary), color = CallaViaTheme.ex.textPrimary, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                    // The fee is printed with Kotlin's default Double text, unlike the receive
                    // amount, which goes through formatAssetAmt.
                    SummaryRow(stringResource(R.string.withdraw_fee_label), "${state.fee} ${state.selectedCoin}")
                    // An amount that doesn't parse as a number (empty, "1,5", "abc") counts as 0.0
                    // for the summary.
                    val amt = state.amount.toDoubleOrNull() ?: 0.0
                    // Receive is amount minus fee, floored at zero: amount "1.5" with fee 0.1
                    // shows 1.4, while amount "0.05" with fee 0.1 shows 0 instead of a negative
                    // value.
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
            // The dialog shows while fundPwdErrCode is non-null. Every button and the outside
            // dismiss clear the code, which hides it; only the action button also sets
            // resetActive, which opens the reset flow below on the next composition.
            state.fundPwdErrCode?.let { code ->
                val (title, msg, action) = when (code) {
                    // 10513 takes the locked texts and 10521 the not-set texts; any other code
                    // falls back to the wrong-password texts.
                    10513 -> Triple(fpLockedTitle, fpLockedMsg, fpLockedBtn)
                    10521 -> Triple(fpNoSetTitle, fpNoSetMsg, fpNoSetBtn)
                    else -> Triple(fpWrongTitle, fpWrongMsg, fpWrongBtn)
                }
                // Of the three lambdas, the first and last only clear the error code; the middle
                // one also starts the local reset flow.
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
                // A pick first stores the coin and then closes the sheet. Dismissing by swipe or
                // scrim only closes it and keeps the old selection.
                WithdrawCoinSheet(
                    coins = state.withdrawCoins,
                    selected = state.selectedCoin,
                    onPick = { viewModel.selectCoin(it); viewModel.closeCoinSheet() },
                    onDismiss = { viewModel.closeCoinSheet() },
                )
            }
            // 地址簿 sheet
            if (state.showAddressBook) {
                // A pick hands the saved address to pickAddress. The sheet stays on screen until
                // the view model clears showAddressBook, because this call doesn't close it.
                WithdrawAddressBookSheet(
                    coin = state.selectedCoin,
                    loading = state.addressBookLoading,
                    addresses = state.addressBook,
                    onPick = { viewModel.pickAddress(it) },
                    onDismiss = { viewModel.closeAddressBook() },
                )
            }

            // The button needs a non-blank address, an amount that parses above zero and no submit
            // in flight: "0", "abc" or "" keep it disabled, while "0.01" enables it.
            val canSubmit = !state.isSubmitting && state.address.isNotBlank()
                && (state.amount.toDoubleOrNull() ?: 0.0) > 0
            // The button doesn't send anything itself; requestConfirm only asks the view model to
            // open the confirm dialog.
            Button(
                onClick = { viewModel.requestConfirm() },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = canSubmit,
                shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = orangeCta),
            ) {
                // While a submit is running the spinner replaces the label, and canSubmit has
                // already disabled the button.
                if (state.isSubmitting) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                } else Text(stringResource(R.string.withdraw_title), color = Color.White, fontWeight = FontWeight.Bold)
            }

            // The heading and list are skipped entirely when there is no history.
            if (state.history.isNotEmpty()) {
                Text(stringResource(R.string.withdraw_history_title), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.SemiBold)
                // At most the first ten records are drawn, in the order the view model holds them.
                state.history.take(10).forEach { rec ->
                    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.card)) {
                        Row(Modifier.fillMaxWidth().padding(ExchangeStyle.Spacing.md), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(rec.coinName, color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.caption, fontWeight = FontWeight.Medium)
                                // Shows the first 16 characters of the address followed by "...",
                                // even when the address is shorter; a null address shows "-".
                                Text(rec.address?.take(16)?.plus("...") ?: "-", color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro, fontFamily = FontFamily.Monospace)
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                // The amount uses Kotlin's default string form of the record's
                                // value and not formatAssetAmt.
                                Text("${rec.amount}", color = RedSell, fontSize = ExchangeStyle.Type.caption, fontWeight = FontWeight.Bold)
                                // Only status 6 counts as completed (green); every other status
                                // value is shown as processing.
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

/**
 * Draws the inside of the details card: a header, the address field with an address-book button,
 * the amount field with a max button, and the available balance line under them.
 */
@Composable
private fun ColumnScope.WithdrawFormContent(viewModel: WithdrawViewModel, ws: WithdrawUiState) {
    // Both fields are controlled: they show only what the view model writes back, so input that
    // updateAddress or updateAmount does not store never appears.

    Column(
        modifier = Modifier.padding(ExchangeStyle.Spacing.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Section header: accent dot + title ──────────────────────────────
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A Surface with empty content draws just a filled round accent dot;
            // RoundedCornerShape(50) makes the square a circle.
            Surface(
                modifier = Modifier.size(24.dp),
                shape = RoundedCornerShape(50),
                color = orangeCta,
            ) {}
            Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
            Text(
                text = stringResource(R.string.withdraw_section_details),
                color = CallaViaTheme.ex.textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.md))

        // ── Address field ───────────────────────────────────────────────────
        OutlinedTextField(
            value = ws.address,
            onValueChange = viewModel::updateAddress,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.withdraw_address_label)) },
            trailingIcon = {
                TextButton(onClick = viewModel::openAddressBook) {
                    // The address-book button sits in the field's trailing slot; tapping it opens
                    // the sheet but leaves the address unchanged until an entry is picked.
                    Text(
                        text = stringResource(R.string.withdraw_address_book),
                        color = orangeCta,
                        fontSize = ExchangeStyle.Type.caption,
                    )
                }
            },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = CallaViaTheme.ex.textPrimary,
                unfocusedTextColor = CallaViaTheme.ex.textPrimary,
                cursorColor = orangeCta,
                focusedBorderColor = orangeCta,
                unfocusedBorderColor = CallaViaTheme.ex.cardBorder,
            ),
        )

        Spacer(Modifier.height(ExchangeStyle.Spacing.md))

        // ── Amount field ────────────────────────────────────────────────────
        OutlinedTextField(
            value = ws.amount,
            onValueChange = viewModel::updateAmount,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.withdraw_amount_label)) },
            trailingIcon = {
                TextButton(onClick = viewModel::setMax) {
                    // The amount that setMax writes is chosen by the view model; this button only
                    // calls it, and the field then shows the stored value.
                    Text(
                        text = stringResource(R.string.withdraw_max),
                        color = orangeCta,
                        fontSize = ExchangeStyle.Type.captionSmall,
                    )
                }
            },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = CallaViaTheme.ex.textPrimary,
                unfocusedTextColor = CallaViaTheme.ex.textPrimary,
                cursorColor = orangeCta,
                focusedBorderColor = orangeCta,
                unfocusedBorderColor = CallaViaTheme.ex.cardBorder,
            ),
        )

        // Available balance of the selected coin.
        Text(
            text = stringResource(
                R.string.withdraw_available_format,
                formatAssetAmt(ws.availableBalance),
                ws.selectedCoin,
            ),
            color = CallaViaTheme.ex.textSecondary,
            fontSize = ExchangeStyle.Type.captionSmall,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * Draws one summary line: label on the left in the secondary colour, value pushed to the right
 * edge by SpaceBetween in a monospace font.
 */
@Composable
private fun SummaryRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
        Text(value, color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.caption, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace)
    }
}

private fun formatAssetAmt(amount: Double): String {
    // Returns "0" early; -0.0 also compares equal to 0.0 and takes this branch.
    if (amount == 0.0) return "0"
    // Rounds to eight decimals, then drops trailing zeros and a bare separator: 1.5 gives
    // "1.50000000" then "1.5", 2.0 gives "2." then "2". The comma covers locales whose default
    // decimal separator is a comma.
    return "%.8f".format(amount).trimEnd('0').trimEnd('.', ',')
}

/** The confirm dialog: the body asks for the address tail again, the buttons confirm or cancel. */
@Composable
private fun WithdrawConfirmDialog(state: WithdrawUiState, viewModel: WithdrawViewModel) {
    // The tail is the last six characters in upper case; takeLast returns the whole address when
    // it is shorter than six.
    val tail6 = state.address.takeLast(6).uppercase()
    // Dismissing the dialog in any way calls dismissConfirm, the same as the cancel button.
    ExchangeCustomDialog(
        onDismiss = { viewModel.dismissConfirm() },
        title = stringResource(R.string.withdraw_title),
        content = { WithdrawConfirmDialogContent(state, viewModel, tail6) },
        buttons = { WithdrawConfirmButtons(viewModel, state.confirmAddressTail.uppercase() == tail6, state) },
    )
}

/**
 * Body of the withdraw confirmation dialog: a network warning banner,
 * the recipient address with its last 6 characters highlighted, the
 * amount, and the field where the address tail is re-typed to confirm.
 */
@Composable
fun ColumnScope.WithdrawConfirmDialogContent(
    state: WithdrawUiState,
    viewModel: WithdrawViewModel,
    tail6: String,
) {
    // The column stacks the network warning, the address, the amount row and the tail field with
    // md spacing between them.
    Column(
        verticalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        // Large chain banner
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = RedSell.copy(alpha = 0.10f)),
        ) {
            Column(modifier = Modifier.padding(ExchangeStyle.Spacing.md)) {
                // These dialog labels are fixed Chinese text, unlike the rest of the screen, which
                // reads string resources.
                Text("⚠️ 网络", color = RedSell, fontSize = ExchangeStyle.Type.caption)
                Spacer(modifier = Modifier.height(4.dp))
                // The chain shown here is state.selectedChain exactly as the radio row stored it.
                Text(
                    text = state.selectedChain,
                    color = RedSell,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "请确认接收方支持此网络, 否则资产将永久丢失",
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.caption,
                )
            }
        }

        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("接收地址", color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
            Spacer(modifier = Modifier.height(4.dp))
            // The full address is shown here, while the history list shortens its addresses to 16
            // characters.
            Text(
                text = state.address,
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.bodySmall,
                fontFamily = FontFamily.Monospace,
            )
            Spacer(modifier = Modifier.height(6.dp))
            // Highlight the last 6 characters
            Text(
                text = "末 6 位: $tail6",
                color = orangeCta,
                fontSize = ExchangeStyle.Type.body,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("金额", color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
            // The amount is the raw text typed into the form, not a reformatted number, so "01.50"
            // appears exactly like that.
            Text(
                text = "${state.amount} ${state.selectedCoin}",
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.body,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
        }

        // Each keystroke goes to updateConfirmTail; the matched flag for the button is computed
        // again from the stored value on every composition.
        OutlinedTextField(
            value = state.confirmAddressTail,
            onValueChange = viewModel::updateConfirmTail,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(fontFamily = FontFamily.Monospace),
            label = { Text("再输入接收地址末 6 位") },
            isError = state.confirmError != null,
            supportingText = state.confirmError?.let { { Text(it, color = RedSell) } },
            singleLine = true,
        )
    }
}

@Composable
private fun ColumnScope.WithdrawConfirmButtons(
    viewModel: WithdrawViewModel,
    matched: Boolean,
    state: WithdrawUiState,
) {
    // Enabled only when the typed tail equals tail6 ignoring case and no submit is running: for an
    // address ending "ab12cd", typing "AB12CD" or "ab12cd" enables it.
    PillCtaButton(
        text = "确认提币",
        onClick = { viewModel.confirmAndSubmit() },
        enabled = matched && !state.isSubmitting,
        loading = state.isSubmitting,
    )
    Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
    // Cancel calls dismissConfirm, the same as dismissing the dialog from outside.
    TextButton(
        onClick = { viewModel.dismissConfirm() },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(stringResource(R.string.action_cancel))
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WithdrawCoinSheet(
    coins: List<org.callavia.phoneos.exchange.model.CoinConfig>,
    selected: String?,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Skipping the partly expanded state makes the sheet open straight to its full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = CallaViaTheme.ex.card,
    ) {
        Text(
            text = stringResource(R.string.withdraw_select_coin),
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = ExchangeStyle.Spacing.md),
            color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.title,
            fontWeight = FontWeight.Bold,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        )
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 480.dp),
        ) {
            // distinctBy keeps the first coin of each name ignoring case, so "usdt" after "USDT"
            // is dropped; that also keeps the coinName keys unique, which LazyColumn requires.
            items(coins.distinctBy { it.coinName.uppercase(Locale.ROOT) }, key = { it.coinName }) { coin ->
                WithdrawCoinItem(coin, onPick, selected)
            }
        }
        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
    }
}

/** One coin of the coin sheet; a check marks the selected coin. */
@Composable
private fun WithdrawCoinItem(coin: CoinConfig, onPick: (String) -> Unit, selected: String?) {
    // The whole row is the touch target and passes the coin's own name, not an upper-cased form,
    // to onPick.
    Row(
        Modifier.fillMaxWidth().clickable { onPick(coin.coinName) }.padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(coin.coinName, Modifier.weight(1f), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.Medium)
        // A case-insensitive match marks the selected coin, so "USDT" is checked when "usdt" is
        // selected; a null selection marks none.
        if (coin.coinName.equals(selected, ignoreCase = true)) {
            Icon(Icons.Filled.Check, null, tint = orangeCta, modifier = Modifier.size(18.dp))
        }
    }
}

/**
 * 提币地址簿底部弹窗：加载中显示进度，列表为空显示提示，否则列出 [coin] 的已存地址。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WithdrawAddressBookSheet(
    coin: String,
    loading: Boolean,
    addresses: List<CoinAddressBean>,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The theme colours are read once here and reused for the sheet container.
    val ex = CallaViaTheme.ex
    // The sheet replaces the default drag handle with a 40×4 dp grey pill and, like the coin
    // sheet, opens fully expanded.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = ex.card,
        dragHandle = {
            Box(
                modifier = Modifier
                    .padding(vertical = 10.dp)
                    .size(width = 40.dp, height = 4.dp)
                    .clip(CircleShape)
                    .background(androidx.compose.ui.graphics.Color(0xFFE1E1E1)),
            )
        },
    ) {
        Text(
            text = stringResource(R.string.withdraw_address_book_title, coin),
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = ExchangeStyle.Spacing.md),
            color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.title,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // Loading wins over content: while addressBookLoading is true the spinner shows even if
        // older addresses are present, and the empty text shows only after loading has finished.
        when {
            loading -> Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 40.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = orangeCta,
                    strokeWidth = 2.dp,
                )
            }
            addresses.isEmpty() -> Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 40.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.withdraw_address_book_empty),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.bodySmall,
                )
            }
            else -> LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 480.dp),
            ) {
                // Items are keyed by id, so each saved address needs a distinct id; a tap passes
                // only the address string to onPick.
                items(addresses, key = { it.id }) { bean ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPick(bean.address) }
                            .padding(vertical = 12.dp),
                    ) {
                        // A null comment shows as an empty line, which still takes up its row.
                        Text(
                            text = bean.comment.orEmpty(),
                            color = CallaViaTheme.ex.textPrimary,
                            fontSize = ExchangeStyle.Type.body,
                            fontWeight = FontWeight.Medium,
                        )
                        Spacer(Modifier.height(2.dp))
                        // Long addresses are cut to one line, so only the start of each one is
                        // visible in the list.
                        Text(
                            text = bean.address,
                            color = CallaViaTheme.ex.textSecondary,
                            fontSize = ExchangeStyle.Type.micro,
                            maxLines = 1,
                        )
                    }
                    // A divider follows every entry, including the last.
                    HorizontalDivider(color = CallaViaTheme.ex.divider, thickness = 0.5.dp)
                }
            }
        }
        // A bottom spacer keeps the last row or the empty text clear of the sheet's lower edge.
        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
    }
}
