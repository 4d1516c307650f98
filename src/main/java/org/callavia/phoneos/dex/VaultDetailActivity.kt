package org.callavia.phoneos.dex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import org.callavia.phoneos.dex.components.Sparkline
import org.callavia.phoneos.dex.data.ProbeDexMockData
import org.callavia.phoneos.dex.data.VaultMeta
import org.callavia.phoneos.dex.theme.ProbeDexTokens

/**
 * Vault 详情。找不到指定的 vault 时显示第一个。
 */
class VaultDetailActivity : ComponentActivity() {
    companion object {
        const val EXTRA_VAULT_ID = "vault_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val vaultId = intent.getStringExtra(EXTRA_VAULT_ID)
        // A null or unknown ID matches nothing and falls back to the first vault. first() throws
        // if the vault list is empty.
        val vault = ProbeDexMockData.vaults.firstOrNull { it.id == vaultId }
            ?: ProbeDexMockData.vaults.first()
        setContent {
            VaultDetailScreen(
                vault = vault,
                onClose = { finish() },
                onRoadshow = { humanId, brief ->
                    startActivity(
                        android.content.Intent(this, TradingRoomActivity::class.java)
                            .putExtra(TradingRoomActivity.EXTRA_HUMAN_ID, humanId)
                            .putExtra(TradingRoomActivity.EXTRA_BRIEF, brief)
                    )
                }
            )
        }
    }
}

/**
 * Vault 详情页（UI 演示，不发生真实交易）。
 * 含：30日年化、管理规模、跟单人数、回撤、风险、锁定期 + 跟单按钮（二次确认）。
 */
@Composable
fun VaultDetailScreen(
    vault: VaultMeta,
    onClose: () -> Unit,
    /** 跳转到 Roadshow：数字人 id + 话题 */
    onRoadshow: (String, String) -> Unit,
) {
    // Plain remember without keys keeps the typed amount across recompositions, but not across
    // configuration changes. It also carries over if a different vault is passed in.
    var amountText by remember { mutableStateOf("") }
    var showConfirm by remember { mutableStateOf(false) }
    // An unknown humanId falls back to a generic name, yet the same id is still passed to
    // onRoadshow.
    val human = ProbeDexMockData.humanById(vault.humanId)
    val humanName = human?.name ?: "数字交易员"
    // Empty text, a lone "." or text with two dots such as "1.2.3" all fail to parse and become
    // 0.0, which keeps the follow button disabled.
    val amount = amountText.toDoubleOrNull() ?: 0.0
    // Only a strictly positive amount enables following, so an entry of "0" or "0.00" is still
    // rejected.
    val canFollow = amount > 0

    Column(
        Modifier
            .fillMaxSize()
            .background(ProbeDexTokens.bgDark)
    ) {
        // ── Top bar ───────────────────────────────────
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("←", fontSize = 20.sp, color = Color.White,
                modifier = Modifier.clickable { onClose() })
            Spacer(Modifier.width(12.dp))
            Text(vault.name, fontSize = 16.sp, color = Color.White, fontWeight = FontWeight.Bold)
        }

        // The weight lets this scrolling column take only the height left over. That keeps the
        // follow button below it pinned at the bottom instead of scrolling away.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            // ▸ 用人话讲讲 CTA（直接跳 Roadshow）
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        Brush.horizontalGradient(
                            listOf(ProbeDexTokens.orange, ProbeDexTokens.orangeDeep)
                        )
                    )
                    .clickable {
                        // The vault name is embedded in the Roadshow topic, together with strategy
                        // logic and drawdown source.
                        onRoadshow(vault.humanId, "${vault.name} 策略逻辑 + 回撤来源")
                    }
                    .padding(16.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "让 $humanName 视频路演这个策略 🎬",
                            fontSize = 15.sp,
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "不懂网格/做市/套利? TA 用人话讲清楚怎么赚、最坏亏多少、适不适合你",
                            fontSize = 12.sp,
                            color = Color.White.copy(alpha = 0.92f),
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    Text("▸", fontSize = 20.sp, color = Color.White)
                }
            }

            Spacer(Modifier.height(16.dp))

            // ── Hero：30日年化 + Sparkline ───────────────
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(ProbeDexTokens.bgDarkElevated)
                    .padding(16.dp)
            ) {
                Column {
                    // Bottom alignment plus the 4 dp bottom padding on the caption lines the small
                    // label up with the base of the large figure.
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            DexLogic.fmtPctSigned(vault.apy30d),
                            fontSize = 26.sp,
                            color = ProbeDexTokens.profit,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = FontFamily.Monospace,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text("近30日年化",
                            fontSize = 12.sp,
                            color = Color.White.copy(alpha = 0.5f),
                            modifier = Modifier.padding(bottom = 4.dp))
                    }
                    Spacer(Modifier.height(12.dp))
                    // The seed comes from the vault id, so a given vault passes the same seed on
                    // every recomposition. The positive flag treats a 0 APY as positive.
                    Sparkline(
                        width = 320.dp,
                        height = 64.dp,
                        up = vault.apy30d >= 0,
                        seed = vault.id.hashCode(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }

            Spacer(Modifier.height(14.dp))

            // ── Metrics grid ────────────────────────────
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                MetricCell(
                    label = "管理规模",
                    value = DexLogic.fmtAum(vault.aum),
                    modifier = Modifier.weight(1f),
                )
                MetricCell(
                    label = "跟单人数",
                    value = vault.followers.toString(),
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                MetricCell(
                    label = "最大回撤",
                    value = DexLogic.fmtPctSigned(vault.maxDrawdown),
                    modifier = Modifier.weight(1f),
                    color = ProbeDexTokens.loss,
                )
                MetricCell(
                    label = "锁定期",
                    value = "${vault.lockDays} 天",
                    modifier = Modifier.weight(1f),
                )
            }

            Spacer(Modifier.height(10.dp))

            // ── Risk meter ──────────────────────────────
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(ProbeDexTokens.bgDarkElevated)
                    .padding(14.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("风险等级",
                        fontSize = 12.sp,
                        color = Color.White.copy(alpha = 0.55f))
                    Spacer(Modifier.weight(1f))
                    // Bar i lights when i < risk, so risk 3 fills three of the five bars. Any risk
                    // of 5 or more fills all five, and 0 or less fills none.
                    repeat(5) { i ->
                        Box(
                            Modifier
                                .padding(start = 4.dp)
                                .size(22.dp, 6.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(
                                    if (i < vault.risk)
                                        when {
                                            // The colour follows the overall risk, not the bar
                                            // index, so every lit bar takes the same colour. For
                                            // example, risk 4 paints all four lit bars in the loss
                                            // colour.
                                            vault.risk >= 4 -> ProbeDexTokens.loss
                                            vault.risk == 3 -> ProbeDexTokens.orange
                                            else -> ProbeDexTokens.profit
                                        }
                                    else Color.White.copy(alpha = 0.12f)
                                )
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // ── 跟单金额 ────────────────────────────────
            Text(
                "  跟单金额 (USDT)",
                fontSize = 11.sp,
                color = Color.White.copy(alpha = 0.5f),
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            Spacer(Modifier.height(6.dp))
            Box(Modifier.padding(horizontal = 16.dp)) {
                TextField(
                    value = amountText,
                    onValueChange = { v ->
                        amountText = v.filter { it.isDigit() || it == '.' }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    placeholder = { Text("输入跟单金额",
                        color = Color.White.copy(alpha = 0.35f)) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = ProbeDexTokens.bgDarkElevated,
                        unfocusedContainerColor = ProbeDexTokens.bgDarkElevated,
                        cursorColor = ProbeDexTokens.orange,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal
                    ),
                )
            }

            Spacer(Modifier.height(20.dp))
        }

        // ── 底部跟单按钮 ─────────────────────────────
        Box(
            Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(
                    if (canFollow) ProbeDexTokens.orange
                    else ProbeDexTokens.bgDarkElevated
                )
                .clickable(enabled = canFollow) { showConfirm = true }
                .padding(vertical = 15.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "跟单 $humanName",
                fontSize = 15.sp,
                color = if (canFollow) Color.White
                        else Color.White.copy(alpha = 0.35f),
                fontWeight = FontWeight.Bold,
            )
        }
    }

    // The dialog sits outside the layout Column and appears as long as showConfirm stays true.
    // Tapping outside only hides it, while "later" also leaves the screen through onClose.
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            containerColor = ProbeDexTokens.bgDarkElevated,
            title = {
                Text("确认跟单", color = Color.White, fontWeight = FontWeight.Bold)
            },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // This shows the parsed amount, not the raw text, so "012." is displayed
                    // through fmtPoints as the number 12.
                    Text(
                        "跟单 ${vault.name}，金额 ${DexLogic.fmtPoints(amount)} USDT。\n" +
                            "$humanName 的策略将自动复制到你的仓位，锁定 ${vault.lockDays} 天。",
                        fontSize = 13.sp,
                        color = Color.White.copy(alpha = 0.8f),
                    )
                    Spacer(Modifier.height(8.dp))
                    Text("* 当前为 UI 演示，未发生真实申购。",
                        fontSize = 10.sp,
                        color = Color.White.copy(alpha = 0.4f))
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showConfirm = false
                    // 确认后跳到 Roadshow，由数字人讲解跟单后如何盯仓
                    onRoadshow(
                        vault.humanId,
                        "${vault.name} 跟单后怎么盯仓",
                    )
                }) { Text("确认并路演", color = ProbeDexTokens.orange, fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false; onClose() }) {
                    Text("稍后", color = Color.White.copy(alpha = 0.6f))
                }
            }
        )
    }
}

/**
 * The caller's modifier goes first in the chain, so a weight passed in applies to the outer Box
 * before clipping and padding.
 */
@Composable
private fun MetricCell(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    color: Color = Color.White,
) {
    // The clip comes before the background so the fill follows the rounded corners, and the
    // padding comes last so it insets only the text.
    Box(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(ProbeDexTokens.bgDarkElevated)
            .padding(14.dp)
    ) {
        Column {
            Text(label,
                fontSize = 11.sp,
                color = Color.White.copy(alpha = 0.5f))
            Spacer(Modifier.height(4.dp))
            Text(value,
                fontSize = 16.sp,
                color = color,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace)
        }
    }
}
