/*
 * Loads the user's exchange holdings and open-order count once, then passes them to a stateless
 * screen that scores the portfolio. The launch effect authenticates, keeps coins with a positive
 * balance sorted by USDT value, largest first, and sums their value. Any thrown error or null
 * asset result marks the user as logged out with an empty list. The screen treats null holdings as
 * still loading, and its button builds a brief that the activity forwards to TradingRoomActivity.
 */
package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.callavia.phoneos.dex.data.ProbeDexMockData
import org.callavia.phoneos.dex.theme.ProbeDexTokens
import org.callavia.phoneos.exchange.repository.ExchangeRepository

@AndroidEntryPoint
class AssetCheckupActivity : Hilt_AssetCheckupActivity() {

    @Inject lateinit var exchangeRepo: ExchangeRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Null means loading, and the screen shows its loading text until the effect assigns a
            // list.
            var holdings by remember { mutableStateOf<List<RealHolding>?>(null) }
            var totalUsdt by remember { mutableStateOf(0.0) }
            var loggedOut by remember { mutableStateOf(false) }
            // -1 means the order count is unknown: the screen then shows 未知 and marks that check
            // item as having no data.
            var openOrders by remember { mutableStateOf(-1) }
            // Keyed on Unit, so the fetch runs when this content first composes and is not
            // repeated on recomposition.
            LaunchedEffect(Unit) {
                // Both thrown exceptions and a failed Result become null here, so an error and a
                // missing login both reach the logged-out branch.
                val assets = runCatching { exchangeRepo.ensureAuthenticated(); exchangeRepo.getUserAssets().getOrNull() }.getOrNull()
                if (assets != null) {
                    // Zero-balance coins are dropped, so they count toward neither the coin number
                    // nor the concentration share.
                    val real = assets.filter { it.totalBalance > 0.0 }
                        .map { RealHolding(it.coinName, it.totalBalance, it.usdtValue) }
                        .sortedByDescending { it.usdt }
                    totalUsdt = real.sumOf { it.usdt }
                    holdings = real
                } else { loggedOut = true; holdings = emptyList() }
                val orders = runCatching { exchangeRepo.getOpenOrders().getOrNull() }.getOrNull()
                // If this request fails, openOrders stays -1, including in the logged-out case.
                if (orders != null) openOrders = orders.size
            }
            // Arguments are positional: the first lambda closes the activity, and the second opens
            // the trading room with a fixed human_id and the brief text.
            AssetCheckupScreen(
                holdings, totalUsdt, loggedOut,
                openOrders,
                { finish() },
                { brief -> startActivity(Intent(this, TradingRoomActivity::class.java).putExtra("human_id", "sample_user").putExtra("brief", brief)) },
            )
        }
    }
}

/**
 * The portfolio check-up: null holdings while loading, a sign-in hint when logged out, else a
 * score from the largest holding's share, the check items, the holdings and a brief for the room.
 */
@Composable
fun AssetCheckupScreen(
    holdings: List<RealHolding>?,
    totalUsdt: Double,
    loggedOut: Boolean,
    openOrders: Int,
    onBack: () -> Unit,
    onBrief: (String) -> Unit,
) {
    DexPage("资产体检", "数字官给资产打分", onBack) {
        when {
            holdings == null -> Text("体检中…", color = ProbeDexTokens.hintColor, fontSize = 13.sp)
            loggedOut -> Text("登录交易所账户后, 这里体检你的真实资产。", color = ProbeDexTokens.hintColor, fontSize = 13.sp)
            else -> {
                val topPct = DexLogic.concentrationPct(holdings.map { it.usdt })
                // The score depends only on the largest holding's share, so the coin-count and
                // order items never change it.
                val score = DexLogic.healthScore(topPct)
                // For example, 7 open orders show "7 笔" in the warn colour because 7 is outside
                // 0..5, while -1 shows 未知 with "(暂无数据)" appended to its note.
                val items = listOf(
                    CheckItem("持仓集中度", "$topPct%", !DexLogic.isConcentrated(topPct),
                        if (DexLogic.isConcentrated(topPct)) "最大持仓过半, 建议分散" else "分布较均衡", true),
                    CheckItem("币种数", "${holdings.size}", holdings.size >= 3, "3 个以上更抗波动", true),
                    CheckItem("挂单", if (openOrders < 0) "未知" else "$openOrders 笔", openOrders in 0..5, "挂单太多注意占用资金", openOrders >= 0),
                )
                Text("健康分 $score", color = ProbeDexTokens.orange, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text("总资产约 \$${DexLogic.fmtComma2(totalUsdt)}", color = Color.White, fontSize = 13.sp)
                DexSection("体检项")
                items.forEach { c ->
                    DexRow(c.label, if (c.real) c.note else "${c.note} (暂无数据)", c.status, if (c.good) ProbeDexTokens.profit else ProbeDexTokens.warn)
                }
                DexSection("持仓")
                // The balance is printed with the Double's default string form, and only the USDT
                // value is comma-formatted.
                holdings.forEach { h -> DexRow(h.coin, "${h.balance}", "\$${DexLogic.fmtComma2(h.usdt)}") }
                Spacer(Modifier.height(12.dp))
                DexButton("让数字官给调仓建议", Modifier.fillMaxWidth()) {
                    // The brief repeats the score, total, top share and order status, using the
                    // same formatting as the rows above.
                    onBrief("我的资产体检 $score 分: 总资产 \$${DexLogic.fmtComma2(totalUsdt)}, 最大持仓占 $topPct%, 挂单 ${if (openOrders < 0) "未知" else "$openOrders 笔"}, 给我调仓建议")
                }
            }
        }
    }
}
