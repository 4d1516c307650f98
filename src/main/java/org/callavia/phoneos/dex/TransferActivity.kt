package org.callavia.phoneos.dex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.dex.theme.ProbeDexTokens

/**
 * 给他人转账。可从这里跟随进入对方的交易房间。
 */
class TransferActivity : ComponentActivity() {
    companion object {
        const val EXTRA_PEER_ID = "peer_id"
        const val EXTRA_PEER_NAME = "peer_name"
        const val EXTRA_GUARANTEE = "guarantee"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a name extra, the screen shows a generic placeholder label.
        val peerName = intent.getStringExtra(EXTRA_PEER_NAME) ?: "对方"
        // Guarantee starts off unless the caller passes true.
        val defaultGuarantee = intent.getBooleanExtra(EXTRA_GUARANTEE, false)
        setContent {
            TransferScreen(
                peerName = peerName,
                defaultGuarantee = defaultGuarantee,
                onClose = { finish() },
                onGuide = { humanId ->
                    startActivity(
                        android.content.Intent(this, TradingRoomActivity::class.java)
                            .putExtra(TradingRoomActivity.EXTRA_HUMAN_ID, humanId)
                    )
                }
            )
        }
    }
}

/**
 * @brief 转账弹层
 *
 * 流程: 选币种(下拉) → 填金额 → 想说的话 → 是否让数字店长当中间人
 *   UI-only, 无上链.
 */
private val MOCK_TOKENS = listOf(
    TransferToken("USDT", 1250.4, "💵"),
    TransferToken("PROBE", 8800.0, "🧬"),
    TransferToken("SHKD", 520.0, "🪙"),
    TransferToken("wUSDC", 300.0, "🔵"),
)

@Composable
fun TransferScreen(
    peerName: String,
    defaultGuarantee: Boolean,   // 担保开关的初始状态
    onClose: () -> Unit,
    onGuide: (String) -> Unit,
) {
    /**
     * MOCK_TOKENS must not be empty, because first() throws on an empty list. The first entry is
     * the default token.
     */
    var selectedToken by remember { mutableStateOf(MOCK_TOKENS.first()) }
    var amountText by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    /**
     * remember has no key here, so defaultGuarantee only seeds the first composition. A later
     * change to the parameter does not reset the toggle.
     */
    var guarantee by remember { mutableStateOf(defaultGuarantee) }
    var showConfirm by remember { mutableStateOf(false) }
    var tokenMenuOpen by remember { mutableStateOf(false) }

    /**
     * The filter on the amount field lets through any number of dots, so text like "1.2.3" or a
     * lone "." fails to parse and counts as 0.0, the same as an empty field. The send button then
     * stays disabled.
     */
    val amount = amountText.toDoubleOrNull() ?: 0.0
    /**
     * This is worked out again on every recomposition against whichever token is currently
     * selected. Switching tokens keeps the typed amount and checks it against the new balance.
     */
    val overBalance = amount > selectedToken.balance
    /**
     * An amount exactly equal to the balance is allowed. Zero and amounts that do not parse are
     * not.
     */
    val canSend = amount > 0 && !overBalance

    Column(
        modifier = Modifier.fillMaxSize().background(ProbeDexTokens.bgDark),
    ) {
        // 顶栏
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("←", modifier = Modifier.clickable { onClose() }, color = Color.White, fontSize = 20.sp)
            Spacer(Modifier.width(12.dp))
            Text("转账给 $peerName", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }

        // 数字店长担保收款开关
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(
                    if (guarantee) Brush.horizontalGradient(listOf(ProbeDexTokens.orange, ProbeDexTokens.orangeDeep))
                    else Brush.horizontalGradient(listOf(ProbeDexTokens.bgDarkElevated, ProbeDexTokens.bgDarkElevated))
                )
                .clickable { guarantee = !guarantee }
                .padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("🛡 数字店长担保收款", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        if (guarantee) "资金先锁定, 对方确认收货后才释放. 数字店长全程视频盯办, 出问题找 TA."
                        else "点开 → 让数字店长当中间人, 比裸转账安全. 适合交易 / 二手 / 服务尾款.",
                        color = Color.White.copy(alpha = if (guarantee) 0.92f else 0.6f), fontSize = 12.sp,
                    )
                }
                Spacer(Modifier.width(10.dp))
                // The switch and the tap on the whole card change the same guarantee state. The
                // card's gradient, hint text and button label all follow that state.
                Switch(
                    checked = guarantee, onCheckedChange = { guarantee = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White, checkedTrackColor = Color.White.copy(alpha = 0.35f),
                        uncheckedThumbColor = ProbeDexTokens.orange, uncheckedTrackColor = Color.White.copy(alpha = 0.12f),
                    ),
                )
            }
        }

        Spacer(Modifier.height(18.dp))

        // 币种选择 (下拉)
        Text("  币种", modifier = Modifier.padding(horizontal = 16.dp), color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        Box(modifier = Modifier.padding(horizontal = 16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(ProbeDexTokens.bgDarkElevated)
                    .clickable { tokenMenuOpen = true }
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(selectedToken.icon, fontSize = 18.sp)
                Spacer(Modifier.width(10.dp))
                Text(selectedToken.sym, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                Text("余额 ${fmt(selectedToken.balance)}", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.width(8.dp))
                Text("▾", color = ProbeDexTokens.orange, fontSize = 14.sp)
            }
            // Picking an item both selects the token and closes the menu. The amount text is left
            // unchanged.
            DropdownMenu(expanded = tokenMenuOpen, onDismissRequest = { tokenMenuOpen = false }) {
                MOCK_TOKENS.forEach { t ->
                    DropdownMenuItem(
                        text = { Text("${t.icon}  ${t.sym}   ·   ${fmt(t.balance)}") },
                        onClick = { selectedToken = t; tokenMenuOpen = false },
                    )
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        // 金额
        Text("  金额", modifier = Modifier.padding(horizontal = 16.dp), color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth()
                .clip(RoundedCornerShape(12.dp)).background(ProbeDexTokens.bgDarkElevated)
                .padding(horizontal = 14.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextField(
                value = amountText,
                onValueChange = { amountText = it.filter { c -> c.isDigit() || c == '.' } },
                modifier = Modifier.weight(1f),
                placeholder = { Text("0.00", color = Color.White.copy(alpha = 0.3f)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                    focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                    cursorColor = ProbeDexTokens.orange,
                    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                ),
            )
            Text("全部", modifier = Modifier.clickable { amountText = fmt(selectedToken.balance) }
                .padding(8.dp), color = ProbeDexTokens.orange, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        if (overBalance) Text("  余额不足", modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = ProbeDexTokens.loss, fontSize = 11.sp)

        Spacer(Modifier.height(14.dp))

        // 想说的话
        Row(
            modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth()
                .clip(RoundedCornerShape(12.dp)).background(ProbeDexTokens.bgDarkElevated)
                .padding(horizontal = 6.dp),
        ) {
            TextField(
                value = note, onValueChange = { note = it.take(40) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("想说的话 (选填)", color = Color.White.copy(alpha = 0.3f)) },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                    focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                    cursorColor = ProbeDexTokens.orange,
                    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                ),
            )
        }

        // This weighted spacer takes up the remaining height, which pins the send button to the
        // bottom of the Column.
        Spacer(Modifier.weight(1f))

        // 发起按钮
        Box(
            modifier = Modifier.fillMaxWidth().padding(16.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(if (canSend) ProbeDexTokens.orange else ProbeDexTokens.bgDarkElevated)
                .clickable(enabled = canSend) { showConfirm = true }
                .padding(vertical = 15.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (guarantee) "发起担保转账" else "确认转账",
                color = if (canSend) Color.White else Color.White.copy(alpha = 0.35f),
                fontSize = 15.sp, fontWeight = FontWeight.Bold,
            )
        }
    }

    // 发起确认弹层 (UI-only 演示反馈, 不触发链上动作)
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            containerColor = ProbeDexTokens.bgDarkElevated,
            title = {
                Text(
                    if (guarantee) "🛡 担保转账已发起 (演示)" else "转账已发起 (演示)",
                    color = Color.White, fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Column {
                    // The dialog shows the parsed amount run through fmt, not the raw text, so
                    // "007" is shown as fmt(7.0). The note line is added only when the note has
                    // non-blank content.
                    Text(
                        "向 $peerName 转 ${fmt(amount)} ${selectedToken.sym}" + (if (note.isNotBlank()) "\n留言: $note" else ""),
                        color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp,
                    )
                    // The escrow explanation appears only in guarantee mode. In that mode the
                    // confirm button calls onGuide instead of onClose, so the screen stays open.
                    if (guarantee) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "资金已进入数字店长担保池. 对方确认收货后释放; 未确认可发起退款. 需要数字店长视频跟你过一遍流程吗?",
                            color = ProbeDexTokens.orange, fontSize = 12.sp,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("* 当前为 UI 演示, 未发生真实链上转账.", color = Color.White.copy(alpha = 0.4f), fontSize = 10.sp)
                }
            },
            confirmButton = {
                if (guarantee) TextButton(onClick = { showConfirm = false; onGuide("xiaoxia") }) { Text("找数字店长跟我讲", color = ProbeDexTokens.orange) }
                else TextButton(onClick = { showConfirm = false; onClose() }) { Text("知道了", color = ProbeDexTokens.orange) }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false; onClose() }) { Text("关闭", color = ProbeDexTokens.orange) }
            },
        )
    }
}

/**
 * Every balance and amount shown on this screen goes through this single formatter, including the
 * text that "全部" puts into the field.
 */
private fun fmt(v: Double): String = DexLogic.fmtPoints(v)
