/*
 * Shows the user's DCA plans. The activity fetches the plan list once from the injected repository
 * into Compose state, and DcaButlerScreen renders one of three states from it. Null shows a
 * loading line, an empty list shows a prompt with a button, and a non-empty list shows one row per
 * plan with totals and an active or paused label. Every path into the chat passes a brief string
 * up to the activity, which starts TradingRoomActivity with that brief and a fixed human_id.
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
import org.callavia.phoneos.exchange.proai.DcaPlanData
import org.callavia.phoneos.exchange.proai.ProAIChatRepository

/**
 * DCA butler screen.
 *
 * Lists the DCA plans loaded through [ProAIChatRepository] and opens the
 * TradingRoomActivity conversation room with the brief chosen on screen.
 */
@AndroidEntryPoint
class DcaButlerActivity : Hilt_DcaButlerActivity() {

    /**
     * Hilt injects this in super.onCreate, and the LaunchedEffect below reads it only after that.
     */
    @Inject lateinit var proaiRepo: ProAIChatRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Null marks the load as pending. A failed call becomes an empty list, so a failure
            // and having no plans show the same empty state.
            var plans by remember { mutableStateOf<List<DcaPlanData>?>(null) }
            // The Unit key runs the fetch once each time the content enters composition.
            LaunchedEffect(Unit) {
                // Real plan list from the live API; empty if the call fails.
                plans = runCatching { proaiRepo.getDcaPlans() }.getOrNull() ?: emptyList()
            }
            // Unlike the check-in screen, the brief comes from the screen, so each plan row can
            // describe its own plan.
            DcaButlerScreen(
                plans = plans,
                onClose = { finish() },
                onOpenChat = { brief ->
                    startActivity(
                        Intent(this, TradingRoomActivity::class.java)
                            .putExtra("human_id", "xiaocheng")
                            .putExtra("brief", brief),
                    )
                },
            )
        }
    }
}

/** The DCA plans (null while loading); each plan or the empty state opens the butler's room with a brief. */
@Composable
fun DcaButlerScreen(plans: List<DcaPlanData>?, onClose: () -> Unit, onOpenChat: (String) -> Unit) {
    DexPage("定投管家", "穿越牛熊", onClose) {
        when {
            plans == null -> Text("读取定投计划中…", color = ProbeDexTokens.hintColor, fontSize = 13.sp)
            // The empty-state button sends a fixed brief that asks for a new plan.
            plans.isEmpty() -> {
                Text("你还没有定投计划。", color = ProbeDexTokens.hintColor, fontSize = 13.sp)
                Spacer(Modifier.height(12.dp))
                DexButton("让管家帮我建一个", Modifier.fillMaxWidth()) { onOpenChat("帮我建一个 BTC 每周定投计划") }
            }
            else -> plans.forEach { p ->
                val freq = DexLogic.frequencyLabel(p.frequency)
                // The subtitle shows the total invested, the trade count and the per-buy average
                // from DexLogic.dcaAvgPerBuy. The trailing lambda builds a brief that names this
                // plan's symbol, frequency label and amount.
                DexRow(
                    "${p.symbol} · $freq ${DexLogic.fmtPoints(p.amount)}U",
                    "累计投入 ${DexLogic.fmtComma2(p.totalInvested)}U · ${p.totalTrades} 笔 · 每笔均 ${DexLogic.fmtComma2(DexLogic.dcaAvgPerBuy(p.totalInvested, p.totalTrades))}U",
                    if (p.active) "运行中" else "已暂停", if (p.active) ProbeDexTokens.profit else ProbeDexTokens.hintColor,
                ) { onOpenChat("我的 ${p.symbol} ${freq}定投 ${DexLogic.fmtPoints(p.amount)}U 要不要调整") }
            }
        }
    }
}
