/*
 * Shows a daily brief and turns the user's exchange holdings into one summary sentence. When the
 * activity's content is first composed, a coroutine authenticates, fetches assets and writes a
 * sentence into state. DailyBriefScreen shows that sentence, or a loading placeholder while it is
 * null, next to perp market lines from mock data. Its button hands a combined prompt to
 * TradingRoomActivity through intent extras.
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

/**
 * Daily brief built from the user's holdings; the brief can be handed on to the trading room.
 */
@AndroidEntryPoint
class DailyBriefActivity : Hilt_DailyBriefActivity() {

    /**
     * Hilt fills this during super.onCreate, so it is only read after that call.
     */
    @Inject lateinit var exchangeRepo: ExchangeRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val holdingBody = remember { mutableStateOf<String?>(null) }
            // Keyed on Unit, so it runs once per composition; the state is kept only by remember,
            // so recreating the activity fetches again.
            LaunchedEffect(Unit) {
                // Any failure (not signed in, network, ...) leaves assets as null
                val assets = runCatching { exchangeRepo.ensureAuthenticated(); exchangeRepo.getUserAssets().getOrNull() }.getOrNull()
                // The null case is checked first, so the holding checks only see a fetched list.
                holdingBody.value = when {
                    assets == null -> "登录后这里给你播报真实持仓状况。"
                    !assets.any { it.totalBalance > 0 } -> "你当前暂无持仓，先从买币或理财开始。"
                    else -> {
                        // Sorting by value in descending order makes first() the largest holding.
                        // The list is not empty because the branch above already handled the case
                        // with no positive balance.
                        val held = assets.filter { it.totalBalance > 0 }.sortedByDescending { it.usdtValue }
                        val total = held.sumOf { it.usdtValue }
                        val top = held.first()
                        // Holdings worth 600 and 400 give a total of 1000 and 60%, so the text
                        // warns of concentration. toInt truncates, so 49.9% becomes 49 and reads
                        // as balanced.
                        val topPct = if (total > 0) (top.usdtValue / total * 100).toInt() else 0
                        val advise = if (topPct >= 50) "，偏集中，注意分散" else "，结构较均衡"
                        "总资产约 $${DexLogic.fmtComma2(total)} · 持有 ${held.size} 个币种；最大持仓 ${top.coinName} 占 $topPct%$advise。"
                    }
                }
            }
            // Back closes the activity. The brief callback opens the trading room with a fixed
            // human_id and the prompt text.
            DailyBriefScreen(
                holdingBody.value,
                { finish() },
                { brief -> startActivity(Intent(this, TradingRoomActivity::class.java).putExtra("human_id", "xiaocheng").putExtra("brief", brief)) },
            )
        }
    }
}

/** Today's brief: the holding sentence (null while loading) and the market lines from the perp markets. */
@Composable
fun DailyBriefScreen(holdingBody: String?, onBack: () -> Unit, onBrief: (String) -> Unit) {
    // Each perp market becomes symbol, last price and signed 24h change, joined with "; ".
    val market = ProbeDexMockData.markets.filter { it.type == "perp" }
        .joinToString("; ") { "${it.sym} ${it.last} (${DexLogic.fmtPctSigned(it.ch24)})" }
    val sections = listOf(
        BriefSection("💼", "我的持仓", holdingBody ?: "读取持仓中…"),
        BriefSection("📈", "行情", market),
        BriefSection("🔔", "今日提醒", "盯盘提醒和定投计划照常运行, 触发时数字人会第一时间讲给你听。"),
    )
    DexPage("早晚报", "数字人每天两次播报", onBack) {
        sections.forEach { s ->
            DexSection("${s.emoji} ${s.title}")
            Text(s.body, color = Color.White, fontSize = 13.sp)
        }
        Spacer(Modifier.height(16.dp))
        // A holding that is still loading adds an empty string to the prompt, so only the market
        // part is sent.
        DexButton("让小橙讲讲", Modifier.fillMaxWidth()) { onBrief("帮我解读今天的早报: ${holdingBody ?: ""} 行情 $market") }
    }
}
