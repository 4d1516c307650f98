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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.callavia.phoneos.dex.data.ProbeDexMockData
import org.callavia.phoneos.dex.theme.ProbeDexTokens
import org.callavia.phoneos.exchange.proai.AgentInfo
import org.callavia.phoneos.exchange.proai.ProAIChatRepository

/**
 * Human Plaza — Activity wrapper.
 * Launches HumanPlazaScreen.
 *
 * Reads agent info via ProAIChatRepository.
 */
@AndroidEntryPoint
class HumanPlazaActivity : Hilt_HumanPlazaActivity() {

    /**
     * Hilt sets this during super.onCreate; reading it before that throws.
     */
    @Inject lateinit var proaiRepo: ProAIChatRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Held across recompositions only; starts null, so the screen must handle a missing
            // agent.
            var myAgent by remember { mutableStateOf<AgentInfo?>(null) }

            // Load agent info; stays null on failure
            LaunchedEffect(Unit) {
                // Runs once per composition; a recreated activity loads again.
                myAgent = runCatching { proaiRepo.getAgentInfo() }.getOrNull()
            }

            HumanPlazaScreen(
                myAgent = myAgent,
                onBack = { finish() },
            )
        }
    }
}

/** My agent card (or a sign-in hint) and the humans ranked by 30-day return; a row opens that human. */
@Composable
fun HumanPlazaScreen(myAgent: AgentInfo?, onBack: () -> Unit) {
    val context = LocalContext.current
    DexPage("数字人广场", "排行榜", onBack) {
        DexSection("我的数字身份")
        if (myAgent == null) Text("登录后显示你的数字身份", color = ProbeDexTokens.hintColor, fontSize = 13.sp)
        else DexRow("${myAgent.levelLabel ?: myAgent.level} · Lv.${myAgent.agentLevel}", "XP ${myAgent.xp} · 连签 ${myAgent.loginStreak} 天", "${myAgent.totalTrades} 笔", ProbeDexTokens.orange)
        DexSection("30 日收益榜")
        ProbeDexMockData.humans.sortedByDescending { it.roi30d }.forEachIndexed { i, h ->
            DexRow("${i + 1}. ${h.name} · ${h.role}", "${h.tag} · 跟单 ${h.followers}", DexLogic.fmtPctSigned(h.roi30d), ProbeDexTokens.profit) {
                context.startActivity(Intent(context, HumanDetailActivity::class.java).putExtra(HumanDetailActivity.EXTRA_HUMAN_ID, h.id))
            }
        }
    }
}
