package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.callavia.phoneos.exchange.repository.ExchangeRepository

/**
 * Daily brief built from the user's holdings; the brief can be handed on to the trading room.
 */
@AndroidEntryPoint
class DailyBriefActivity : ComponentActivity() {

    @Inject lateinit var exchangeRepo: ExchangeRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Stays null until the effect assigns it, and the screen receives null meanwhile.
            val holdingBody = remember { mutableStateOf<String?>(null) }
            LaunchedEffect(Unit) {
                // Any failure (not signed in, network, ...) leaves assets as null
                val assets = runCatching { exchangeRepo.ensureAuthenticated(); exchangeRepo.getUserAssets().getOrNull() }.getOrNull()
                holdingBody.value = when {
                    assets == null -> "登录后这里给你播报真实持仓状况。"
                    !assets.any { it.totalBalance > 0 } -> "你当前暂无持仓，先从买币或理财开始。"
                    else -> {
                        // Sorted by value descending so first() is the largest holding.
                        val held = assets.filter { it.totalBalance > 0 }.sortedByDescending { it.usdtValue }
                        val total = held.sumOf { it.usdtValue }
                        // This is never empty here, because the previous branch already caught the
                        // case with no positive balance.
                        val top = held.first()
                        // Percent is truncated to an integer; e.g. top 60 of total 80 gives 75,
                        // which counts as concentrated. The zero check avoids dividing by a zero
                        // total.
                        val topPct = if (total > 0) (top.usdtValue / total * 100).toInt() else 0
                        val advise = if (topPct >= 50) "，偏集中，注意分散" else "，结构较均衡"
                        "总资产约 $${DexLogic.fmtComma2(total)} · 持有 ${held.size} 个币种；最大持仓 ${top.coinName} 占 $topPct%$advise。"
                    }
                }
            }
            DailyBriefScreen(
                holdingBody.value,
                { finish() },
                { brief -> startActivity(Intent(this, TradingRoomActivity::class.java).putExtra("human_id", "xiaocheng").putExtra("brief", brief)) },
            )
        }
    }
}
