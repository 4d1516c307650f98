/*
 * Shows a transaction history screen with three tabs (deposits, withdrawals and extract records),
 * all fed from one view model state flow. The screen loads the history once when it enters
 * composition and shows a toast each time the error value changes to a non-null message. Tabs 0
 * and 1 read deposits or withdrawals, filtered by coinName when one is given. Tab 2 reads
 * shkdExtracts with no coin filter. Rows are drawn by ShkdExtractCard or TransactionCard, and the
 * latter turns its timestamp into text through formatTime.
 */
package org.callavia.phoneos.exchange.ui.account

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.ShkdExtractRecord
import org.callavia.phoneos.exchange.model.TransactionRecord
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.orangeCta

/** 流水记录页面 */
@Composable
fun TransactionHistoryScreen(
    coinName: String?,
    onBack: () -> Unit,
    viewModel: TransactionHistoryViewModel = hiltViewModel()
) {
    // collectAsState recomposes the screen on every new state the view model emits, so the loading
    // flag, all three lists and the error stay in step with it.
    val state by viewModel.state.collectAsState()
    // The tab index lives only in remember, not rememberSaveable, so it lasts across
    // recompositions but resets to the deposits tab when the composable is created again.
    var selectedTab by remember { mutableIntStateOf(0) }

    // The Unit key runs the load once each time the screen enters composition. Switching tabs
    // never reloads, because all three lists arrive together in one state.
    LaunchedEffect(Unit) { viewModel.loadHistory() }
    val context = LocalContext.current
    // The effect is keyed on the error value, so a toast appears only when that value changes. The
    // same message repeated with no null in between is not shown again.
    LaunchedEffect(state.error) { state.error?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CallaViaTheme.ex.card)
    ) {
        // 返回栏
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
            }
            // The title with the coin format is used only when coinName is neither null nor empty.
            // Both null and "" fall back to the generic title.
            Text(
                text = if (!coinName.isNullOrEmpty())
                    stringResource(R.string.tx_history_title_with_coin_format, coinName)
                else
                    stringResource(R.string.tx_history_title),
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.titleSmall,
                fontWeight = FontWeight.Bold
            )
        }

        // Tab 切换（充值/提现/提取）
        TabRow(
            selectedTabIndex = selectedTab,
            containerColor = CallaViaTheme.ex.card,
            contentColor = orangeCta
        ) {
            // Tab indices have fixed meanings used below: 0 is deposits, 1 is withdrawals and 2 is
            // extract records. The same index also picks which text is orange.
            Tab(selected = selectedTab == 0, onClick = { selectedTab = 0 }) {
                Text(
                    stringResource(R.string.transaction_history_screen_deposits),
                    Modifier.padding(ExchangeStyle.Spacing.md),
                    color = if (selectedTab == 0) orangeCta else CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.bodySmall
                )
            }
            Tab(selected = selectedTab == 1, onClick = { selectedTab = 1 }) {
                Text(
                    stringResource(R.string.transaction_history_screen_withdrawals),
                    Modifier.padding(ExchangeStyle.Spacing.md),
                    color = if (selectedTab == 1) orangeCta else CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.bodySmall
                )
            }
            Tab(selected = selectedTab == 2, onClick = { selectedTab = 2 }) {
                Text(
                    stringResource(R.string.transaction_history_screen_shkd_extract),
                    Modifier.padding(ExchangeStyle.Spacing.md),
                    color = if (selectedTab == 2) orangeCta else CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.bodySmall
                )
            }
        }

        // Loading is checked before the tab, so the spinner replaces the content of whichever tab
        // is selected.
        if (state.isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = orangeCta)
            }
        } else if (selectedTab == 2) {
            // ── 提取记录 ──
            val extracts = state.shkdExtracts
            // Extract records are never filtered by coinName, so this is empty only when the state
            // itself holds no extracts.
            if (extracts.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        stringResource(R.string.tx_history_no_records),
                        color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.bodySmall
                    )
                }
            } else {
                // Lazy list keys must be unique, so two extracts that share a non-empty outOrderNo
                // would clash. Empty ones get a key from their position, for example "#2" for the
                // third item.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // An extract may come without an order number, so the position keeps keys apart.
                    itemsIndexed(extracts, key = { index, item -> item.outOrderNo.ifEmpty { "#$index" } }) { _, item ->
                        ShkdExtractCard(item)
                    }
                }
            }
        } else {
            // ── 充值 / 提现 ──
            val allRecords = if (selectedTab == 0) state.deposits else state.withdrawals
            // The coin filter ignores case, so a coinName of "usdt" keeps records whose coinName
            // is "USDT".
            val records = if (!coinName.isNullOrEmpty()) {
                allRecords.filter { it.coinName.equals(coinName, ignoreCase = true) }
            } else {
                allRecords
            }

            // This branch also covers records that exist but do not match the coin filter, and it
            // shows the same no-records text.
            if (records.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        stringResource(R.string.tx_history_no_records),
                        color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.bodySmall
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Records are keyed by id, so ids must be unique within the deposit list and
                    // within the withdrawal list.
                    items(records, key = { it.id }) { record ->
                        TransactionCard(record, isDeposit = selectedTab == 0)
                    }
                }
            }
        }
    }
}

/** SHKD 提取记录卡片 */
@Composable
private fun ShkdExtractCard(item: ShkdExtractRecord) {
    // Despite its name, this value holds the clipboard manager, which is used only by the
    // order-number row below.
    val context = LocalClipboardManager.current
    Card(
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.card)
    ) {
        Column(Modifier.padding(ExchangeStyle.Spacing.md)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    stringResource(R.string.tx_shkd_extract_title),
                    color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.Bold
                )
                // The status is uppercased before matching, so "success" and "Success" map the
                // same way. Any other value is shown through the unknown-status format with its
                // raw text.
                val statusText = when (item.status.uppercase()) {
                    "SUCCESS" -> stringResource(R.string.tx_shkd_status_success)
                    "FAIL" -> stringResource(R.string.tx_shkd_status_fail)
                    "PROCESSING" -> stringResource(R.string.tx_shkd_status_processing)
                    else -> stringResource(R.string.tx_status_unknown_format, item.status)
                }
                // The colour uses the same uppercase mapping as the text: green for success, red
                // for failure, orange for processing and grey for anything else.
                val statusColor = when (item.status.uppercase()) {
                    "SUCCESS" -> CallaViaTheme.ex.green
                    "FAIL" -> CallaViaTheme.ex.red
                    "PROCESSING" -> orangeCta
                    else -> CallaViaTheme.ex.textSecondary
                }
                Text(statusText, color = statusColor, fontSize = ExchangeStyle.Type.captionSmall, fontWeight = FontWeight.Medium)
            }

            Spacer(Modifier.height(6.dp))

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(stringResource(R.string.tx_label_amount), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall)
                // Trailing zeros are trimmed only when the score contains a dot. So "12.500"
                // becomes "12.5" and "3.000" becomes "3", while "100" stays whole instead of being
                // cut to "1".
                Text(
                    "${if ('.' in item.score) item.score.trimEnd('0').trimEnd('.') else item.score} ${item.coin}",
                    color = CallaViaTheme.ex.red, fontSize = ExchangeStyle.Type.caption, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace
                )
            }

            // The order row is omitted when outOrderNo is empty, which is the same case that gets
            // a position-based list key.
            if (item.outOrderNo.isNotEmpty()) {
                Spacer(Modifier.height(2.dp))
                // A tap anywhere on the row copies the full outOrderNo, even though the visible
                // text is shortened.
                Row(Modifier.fillMaxWidth().clickable { context.setText(AnnotatedString(item.outOrderNo)) }, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(stringResource(R.string.tx_label_order_no), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall)
                    // Only the first 14 characters are shown, with the copy label appended
                    // directly after them. Shorter order numbers appear in full.
                    Text(item.outOrderNo.take(14) + stringResource(R.string.tx_action_copy), color = orangeCta, fontSize = ExchangeStyle.Type.captionSmall, fontFamily = FontFamily.Monospace)
                }
            }

            // A reason is shown only for a status of "FAIL", in any case, when rejectReason is
            // non-null and non-empty. Other statuses hide it even if it is present.
            if (item.status.equals("FAIL", ignoreCase = true) && !item.rejectReason.isNullOrEmpty()) {
                Spacer(Modifier.height(2.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(stringResource(R.string.tx_label_reason), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall)
                    Text(item.rejectReason, color = CallaViaTheme.ex.red, fontSize = ExchangeStyle.Type.captionSmall)
                }
            }

            Spacer(Modifier.height(2.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(stringResource(R.string.tx_label_time), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall)
                // The time string is cut to its first 16 characters, so a 19-character value loses
                // its last three. Shorter strings are shown unchanged.
                Text(if (item.createTime.length >= 16) item.createTime.take(16) else item.createTime, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall)
            }
        }
    }
}

/**
 * Draws one deposit or withdrawal record. isDeposit only changes the address label, while status,
 * amount, hash and time are drawn the same way for both.
 */
@Composable
private fun TransactionCard(record: TransactionRecord, isDeposit: Boolean) {
    Card(
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.card)
    ) {
        Column(Modifier.padding(ExchangeStyle.Spacing.md)) {
            // 币种 + 状态
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    record.coinName,
                    color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.Bold
                )
                // Numeric statuses 1 to 5 map to pending, processing, completed, rejected and
                // cancelled. Any other number is shown through the unknown-status format, for
                // example 7 becomes its text "7".
                val statusText = when (record.status) {
                    1 -> stringResource(R.string.tx_status_pending)
                    2 -> stringResource(R.string.tx_status_processing)
                    3 -> stringResource(R.string.tx_status_completed)
                    4 -> stringResource(R.string.tx_status_rejected)
                    5 -> stringResource(R.string.tx_status_cancelled)
                    else -> stringResource(R.string.tx_status_unknown_format, record.status.toString())
                }
                // The colours group the codes: 1 and 2 are orange (in progress), 3 is green, 4 and
                // 5 are red, and unknown codes are grey.
                val statusColor = when (record.status) {
                    1, 2 -> orangeCta; 3 -> CallaViaTheme.ex.green; 4, 5 -> CallaViaTheme.ex.red; else -> CallaViaTheme.ex.textSecondary
                }
                Text(
                    statusText,
                    color = statusColor, fontSize = ExchangeStyle.Type.captionSmall, fontWeight = FontWeight.Medium
                )
            }

            Spacer(Modifier.height(6.dp))

            // 金额
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(stringResource(R.string.tx_label_amount), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall)
                // The amount is fixed at 8 decimals in the default locale, then trailing zeros and
                // the separator are dropped. So 0.5 gives "0.50000000" and then "0.5", and 2.0
                // gives "2.00000000", then "2.", then "2". Including ',' in the trim covers
                // locales whose decimal separator is a comma.
                val amountText = "%.8f".format(record.amount).trimEnd('0').trimEnd('.', ',')
                Text(
                    "$amountText ${record.coinName}",
                    color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.caption, fontFamily = FontFamily.Monospace
                )
            }

            // 地址
            if (!record.address.isNullOrEmpty()) {
                Spacer(Modifier.height(2.dp))
                // The address shows its first 8 and last 6 characters joined directly, with no
                // separator.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // The address is labelled as the source for deposits and as the target for
                    // withdrawals.
                    val addrLabel = if (isDeposit) stringResource(R.string.tx_label_source) else stringResource(R.string.tx_label_target)
                    Text(addrLabel, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall)
                    Text(
                        record.address.take(8) + record.address.takeLast(6),
                        color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall, fontFamily = FontFamily.Monospace
                    )
                }
            }

            // 链上哈希
            if (!record.txHash.isNullOrEmpty()) {
                Spacer(Modifier.height(2.dp))
                // The hash is shortened the same way as the address (first 8 plus last 6). It is
                // coloured orange, but unlike the order number it has no click handler.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("TxHash", color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall)
                    Text(
                        record.txHash.take(8) + record.txHash.takeLast(6),
                        color = orangeCta, fontSize = ExchangeStyle.Type.captionSmall, fontFamily = FontFamily.Monospace
                    )
                }
            }

            Spacer(Modifier.height(2.dp))

            // 创建时间
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(stringResource(R.string.tx_label_time), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall)
                // The numeric createTime goes through formatTime, so a zero or negative value
                // leaves this line blank.
                Text(
                    formatTime(record.createTime),
                    color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall
                )
            }
        }
    }
}

/**
 * Turns an epoch timestamp into text in the device default time zone, with minute precision.
 * Values below 10^12 are taken as seconds, so 1_700_000_000 becomes 1_700_000_000_000 ms, while
 * larger values are already treated as milliseconds.
 */
private fun formatTime(ts: Long): String {
    // Zero and negative timestamps yield an empty string instead of a date near the epoch.
    if (ts <= 0) return ""
    // 秒级时间戳转为毫秒
    val millis = if (ts < 1_000_000_000_000L) ts * 1000 else ts
    val date = Date(millis)
    // A new formatter is built on each call in the default locale, so no formatter instance is
    // shared between calls.
    val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    return fmt.format(date)
}
