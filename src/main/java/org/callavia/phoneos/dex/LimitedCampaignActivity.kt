/*
 * Shows a pool-sharing campaign whose tasks, pool, ticket total and time left are all fixed
 * constants in this file. The screen sums the tickets of completed tasks and asks DexLogic for the
 * estimated share of the pool, the completion percentage and the countdown text. Nothing is
 * fetched or updated, so every render shows the same figures. The "冲一波" button hands control back
 * to the activity, which opens TradingRoomActivity with a digital-human id and a prefilled
 * question as extras.
 */
package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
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
 * 限时活动页。
 * 「冲一波」→ 跳交易室问 AI「这期活动我还能多分多少」。
 */
class LimitedCampaignActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The extras are sent under the keys "human_id" and "brief", so the trading room must
            // read them under these exact names.
            LimitedCampaignScreen(
                onBack = { finish() },
                onTrade = {
                    startActivity(
                        Intent(this, TradingRoomActivity::class.java)
                            .putExtra("human_id", "xiaoxia")
                            .putExtra("brief", "这期瓜分活动 我还能多分多少 怎么冲")
                    )
                },
            )
        }
    }
}

/**
 * Two of the four tasks are marked done, worth 5 + 10 = 15 tickets.
 */
private val CAMPAIGN_TASKS = listOf(
    CampaignTask("首笔现货交易", 5, true),
    CampaignTask("永续交易满 1000U", 10, true),
    CampaignTask("邀请 1 位好友", 8, false),
    CampaignTask("连续签到 3 天", 3, false),
)
private const val CAMPAIGN_POOL = 100_000.0
private const val CAMPAIGN_TOTAL_TICKETS = 48_000.0
/**
 * 2 × 86,400 + 5 × 3,600 + 42 × 60 = 193,320 seconds. This is a constant, so the countdown shown
 * never ticks down.
 */
private const val CAMPAIGN_LEFT_SECONDS = 2L * 86_400 + 5 * 3_600 + 42 * 60

/** The pool-sharing campaign: my tickets from done tasks, my estimated share and the time left. */
@Composable
fun LimitedCampaignScreen(onBack: () -> Unit, onTrade: () -> Unit) {
    // With the tasks above, this gives 15.
    val myTickets = CAMPAIGN_TASKS.filter { it.done }.sumOf { it.tickets }
    // The pool, my tickets and all tickets go in as doubles; here that is 100,000, 15 and 48,000.
    val share = DexLogic.campaignShare(CAMPAIGN_POOL, myTickets.toDouble(), CAMPAIGN_TOTAL_TICKETS)
    // Completed tasks over all tasks, here 2 of 4.
    val pct = DexLogic.progressPct(CAMPAIGN_TASKS.count { it.done }.toDouble(), CAMPAIGN_TASKS.size.toDouble())
    DexPage("限时瓜分", "10万奖池", onBack) {
        Text("剩余 ${DexLogic.countdownText(CAMPAIGN_LEFT_SECONDS)}", color = ProbeDexTokens.orange, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("我的奖券 $myTickets 张 · 预计可分 \$${DexLogic.fmtComma2(share)} · 任务完成 $pct%", color = Color.White, fontSize = 13.sp)
        DexSection("任务")
        // Done tasks show 已完成 in the profit colour; open tasks show their ticket reward in orange.
        CAMPAIGN_TASKS.forEach { t -> DexRow(t.title, "", if (t.done) "已完成" else "+${t.tickets} 张", if (t.done) ProbeDexTokens.profit else ProbeDexTokens.orange) }
        Spacer(Modifier.height(12.dp))
        DexButton("冲一波", Modifier.fillMaxWidth(), onTrade)
    }
}
