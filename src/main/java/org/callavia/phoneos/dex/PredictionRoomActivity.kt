/*
 * Shows a demo list of short-window up-or-down prediction markets, each as a card with a broker's
 * read and two pick buttons. Tapping a pick stores the market and side in composable state, which
 * opens a confirm dialog with the implied probability and an approximate payout. Tapping a card's
 * read row, or confirming the dialog, calls the same companion callback with the market's human id
 * and a brief built from its title. The activity hosts the screen and turns that callback into a
 * launch of the trading room, and no real bet is ever placed.
 */
package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.dex.data.ProbeDexMockData
import org.callavia.phoneos.dex.theme.ProbeDexTokens

/**
 * Closing the screen finishes this activity, and both companion paths in the screen, the card's
 * read row and the dialog's confirm button, end in the same launch below.
 */
class PredictionRoomActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PredictionRoomScreen(
                onClose = { finish() },
                // Opens the trading room for the chosen human, passing the brief along.
                onCompanion = { humanId, brief ->
                    startActivity(
                        Intent(this, TradingRoomActivity::class.java)
                            .putExtra("human_id", humanId)
                            .putExtra("brief", brief)
                    )
                },
            )
        }
    }
}

// ── 预测局 — short-window prediction market ──────────────
private val MOCK_MARKETS = listOf(
    PredMarket("btc-15m", "BTC 15 分钟内涨还是跌?", "15 分钟", 54, "xiaocheng",
        "盘口买盘略强, 资金费率转正, 我小幅看涨, 但别重仓——15 分钟噪音大。", "up"),
    PredMarket("eth-15m", "ETH 15 分钟内涨还是跌?", "15 分钟", 47, "xiaomei",
        "刚冲高回落, 短线动能衰减, 我偏看跌, 赔率给到看跌方更划算。", "down"),
    PredMarket("btc-day", "BTC 今日收涨?", "今日", 58, "hecong",
        "宏观risk-on + 现货净流入, 日线我看涨, 这是我今天最有把握的一局。", "up"),
    PredMarket("gold-day", "黄金今日收涨?", "今日", 51, "xiaoying",
        "美元走弱利好金价, 但已 priced-in 大半, 五五开, 想玩就小注。", "up")
)

@Composable
fun PredictionRoomScreen(onClose: () -> Unit, onCompanion: (humanId: String, context: String) -> Unit) {
    // Null means no dialog is shown. A card button sets it to the market plus the literal "up" or
    // "down", and every way out of the dialog resets it to null, so at most one dialog is open at
    // a time.
    var betMarket by remember { mutableStateOf<Pair<PredMarket, String>?>(null) } // market, pickSide(up|down)

    Column(Modifier.fillMaxSize().background(ProbeDexTokens.bgDark)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("←", color = Color.White, fontSize = 20.sp, modifier = Modifier.clickable { onClose() })
            Spacer(Modifier.width(12.dp))
            Text("预测局", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            Text("数字研判员陪你打", color = ProbeDexTokens.orange, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }

        // weight(1f) lets the list take all height left under the header row, so it scrolls
        // instead of pushing the dialog host off screen.
        LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp)) {
            // Each card builds its companion brief from the market title plus a fixed suffix, the
            // same brief the dialog's confirm button sends.
            items(MOCK_MARKETS) { m ->
                PredMarketCard(m,
                    onPick = { side -> betMarket = Pair(m, side) },
                    onCompanion = { onCompanion(m.humanId, "${m.title} 陪我看倒计时") }
                )
            }
            // Trailing gap so the last card does not sit flush against the bottom edge.
            item { Spacer(Modifier.height(20.dp)) }
        }

        // confirm modal: shows the odds and the chosen side
        betMarket?.let { (m, side) ->
            val broker = ProbeDexMockData.humanById(m.humanId)
            val sideLabel = if (side == "up") "看涨" else "看跌"
            // Any side other than "up" is treated as down, and its probability is the complement:
            // for the ETH 15-minute market, upPct 47 gives 53 for down.
            val oddsPct = if (side == "up") m.upPct else 100 - m.upPct
            // Decimal payout is 100 divided by the implied percentage, to two places: BTC
            // 15-minute up at 54 gives 100 / 54 = 1.85, and down at 46 gives 2.17. A zero or
            // negative percentage shows "—" instead of dividing by zero.
            val payout = if (oddsPct > 0) "%.2f".format(100.0 / oddsPct) else "—"
            AlertDialog(
                onDismissRequest = { betMarket = null },
                containerColor = ProbeDexTokens.bgDarkElevated,
                title = { Text("$sideLabel · 已下注 (演示)", color = Color.White, fontWeight = FontWeight.Bold) },
                text = {
                    Column {
                        Text("${m.title}\n你押「$sideLabel」, 当前隐含概率 $oddsPct%, 赔率约 ${payout}x。", color = Color.White.copy(alpha = 0.82f), fontSize = 13.sp)
                        Spacer(Modifier.height(8.dp))
                        // humanById can return null, in which case a generic broker label stands
                        // in for the name.
                        Text("${broker?.name ?: "研判员"}: ${m.read}", color = ProbeDexTokens.orange, fontSize = 12.sp)
                        Spacer(Modifier.height(8.dp))
                        Text("* 当前为 UI 演示, 未发生真实下注。", color = Color.White.copy(alpha = 0.4f), fontSize = 10.sp)
                    }
                },
                confirmButton = { TextButton(onClick = { betMarket = null; onCompanion(m.humanId, "${m.title} 陪我看倒计时") }) { Text("好, 看局到结算", color = ProbeDexTokens.profit) } },
                dismissButton = { TextButton(onClick = { betMarket = null }) { Text("取消", color = Color.White.copy(alpha = 0.5f)) } }
            )
        }
    }
}

@Composable
private fun PredMarketCard(m: PredMarket, onPick: (String) -> Unit, onCompanion: () -> Unit) {
    // The two buttons' figures always add up to 100, which assumes upPct stays within 0 to 100.
    val downPct = 100 - m.upPct
    Column(
        Modifier.fillMaxWidth().padding(vertical = 7.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(ProbeDexTokens.bgDarkElevated)
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(m.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Box(Modifier.clip(RoundedCornerShape(6.dp)).background(Color.White.copy(alpha = 0.08f)).padding(horizontal = 7.dp, vertical = 3.dp)) {
                Text(m.window, color = Color.White.copy(alpha = 0.6f), fontSize = 10.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        // broker's read; tapping it opens the companion
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(ProbeDexTokens.orange.copy(alpha = 0.10f))
                .border(1.dp, ProbeDexTokens.orange.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
                .clickable { onCompanion() }
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only a lean of exactly "up" gets the rising chart, and any other value shows the
            // falling one.
            Text(if (m.lean == "up") "📈" else "📉", fontSize = 16.sp)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                // Same lookup and fallback label as in the confirm dialog.
                val broker = ProbeDexMockData.humanById(m.humanId)
                Text("${broker?.name ?: "研判员"} 研判 ▸", color = ProbeDexTokens.orange, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(m.read, color = Color.White.copy(alpha = 0.75f), fontSize = 11.sp, maxLines = 2)
            }
        }
        Spacer(Modifier.height(10.dp))
        // two prediction buttons
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The percentage is also shown as a cent price, e.g. upPct 54 reads "看涨 $54¢". The
            // side string passed to onPick must match the "up" check in the dialog.
            PredBtn("看涨 \$${m.upPct}¢", "${m.upPct}% 概率", ProbeDexTokens.profit, Modifier.weight(1f)) { onPick("up") }
            PredBtn("看跌 \$${downPct}¢", "${downPct}% 概率", ProbeDexTokens.loss, Modifier.weight(1f)) { onPick("down") }
        }
    }
}

/**
 * The caller's modifier comes first so its weight applies before clipping. clickable sits before
 * padding, so the padded area is tappable too.
 */
@Composable
private fun PredBtn(label: String, sub: String, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(
        modifier.clip(RoundedCornerShape(12.dp))
            .background(color.copy(alpha = 0.16f))
            .border(1.dp, color.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            .clickable { onClick() }.padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(label, color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Text(sub, color = Color.White.copy(alpha = 0.5f), fontSize = 10.sp)
    }
}
