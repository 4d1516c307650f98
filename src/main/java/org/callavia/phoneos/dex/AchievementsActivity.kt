/*
 * Loads the current agent's statistics once and evaluates a fixed set of achievements against
 * them. The activity gets the repository through Hilt and fetches agent info inside a
 * composition-scoped coroutine. It then passes the result and a loaded flag to the screen. Each
 * achievement maps the possibly null agent to a progress number and compares it with its own
 * threshold. Until loading finishes, the screen shows placeholders and counts nothing as unlocked;
 * a failed fetch ends up as a null agent.
 */
package org.callavia.phoneos.dex

import android.os.Bundle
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.callavia.phoneos.dex.theme.ProbeDexTokens
import org.callavia.phoneos.exchange.proai.AgentInfo
import org.callavia.phoneos.exchange.proai.ProAIChatRepository

/**
 * 成就页. 纯 Compose: 先加载当前 agent 信息 (失败则为空), 加载结束后展示成就.
 */
@AndroidEntryPoint
class AchievementsActivity : Hilt_AchievementsActivity() {
    /**
     * Hilt fills this field during super.onCreate, so it must not be read before that call.
     */
    @Inject lateinit var proaiRepo: ProAIChatRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The state is held with remember, not rememberSaveable. A configuration change that
            // recreates the activity therefore starts over with a null agent and fetches again.
            var agent by remember { mutableStateOf<AgentInfo?>(null) }
            var loaded by remember { mutableStateOf(false) }
            // The Unit key makes this run once per entry into composition, not on every
            // recomposition.
            LaunchedEffect(Unit) {
                // Any exception becomes null. The screen then treats a failed fetch like an agent
                // whose fields are all missing, so most entries show progress of zero.
                agent = runCatching { proaiRepo.getAgentInfo() }.getOrNull()
                // The agent is set before the flag, so by the time loaded is true the agent
                // already holds the final result.
                loaded = true
            }
            AchievementsScreen(agent, loaded, onClose = { finish() })
        }
    }
}

/**
 * List order is the on-screen order. Each lambda maps a missing agent or field to 0 before
 * widening to Long. The first entry returns a constant 1 whatever the agent is, which matches its
 * threshold of 1.
 */
private val ACHIEVEMENTS = listOf(
    Achievement("👶", "数字生命觉醒", "创建你的 ProAI 数字身份", 1L) { 1L },
    Achievement("🔥", "坚持 3 天", "连续登录 3 天", 3L) { (it?.loginStreak ?: 0).toLong() },
    Achievement("🔥", "坚持一周", "连续登录 7 天", 7L) { (it?.loginStreak ?: 0).toLong() },
    Achievement("📈", "首次开单", "完成第 1 笔交易", 1L) { (it?.totalTrades ?: 0).toLong() },
    Achievement("📊", "活跃交易者", "累计 20 笔交易", 20L) { (it?.totalTrades ?: 0).toLong() },
    Achievement("💬", "话痨", "和数字人聊满 50 轮", 50L) { (it?.totalConversations ?: 0).toLong() },
    Achievement("👥", "首位好友", "邀请 1 位好友", 1L) { (it?.invitedCount ?: 0).toLong() },
    Achievement("🏅", "邀请达人", "邀请 10 位好友", 10L) { (it?.invitedCount ?: 0).toLong() },
    Achievement("⭐", "经验大户", "累计 XP 满 500", 500L) { (it?.xp ?: 0).toLong() },
)

/** Achievement wall, evaluated against the real [AgentInfo]. */
@Composable
fun AchievementsScreen(
    agent: AgentInfo?,
    loaded: Boolean,
    onClose: () -> Unit,
) {
    val achievements = ACHIEVEMENTS

    // Nothing counts as unlocked until the agent has loaded.
    val doneCount = if (!loaded) 0
    else achievements.count { DexLogic.achievementUnlocked(it.current(agent), it.threshold) }
    // Before loading this gets 0. The banner hides the level text until loaded anyway.
    val level = DexLogic.collectorLevel(doneCount)
    // The result is read as a percentage, because the bar divides it by 100 to get a width
    // fraction. Before loading the numerator is 0, so the bar starts empty.
    val pct = DexLogic.progressPct(doneCount.toDouble(), achievements.size.toDouble())

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ProbeDexTokens.bgDark),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "←",
                color = Color.White,
                fontSize = 20.sp,
                modifier = Modifier.clickable { onClose() },
            )
            Spacer(Modifier.width(12.dp))
            Text(
                "成就墙",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.weight(1f))
            // While the fetch is pending, "…" is shown instead of "0/N", so a real zero is not
            // shown too early.
            Text(
                if (loaded) "$doneCount/${achievements.size}" else "…",
                color = ProbeDexTokens.orange,
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }

        // Collector banner
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(
                    Brush.horizontalGradient(
                        listOf(ProbeDexTokens.orange, ProbeDexTokens.orangeDeep),
                    ),
                )
                .padding(18.dp),
        ) {
            Column {
                Text(
                    if (loaded) "🏆 $level" else "读取你的真实成就…",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Spacer(Modifier.height(8.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(Color.White.copy(alpha = 0.25f)),
                ) {
                    // The filled part's width is pct / 100 of the track. For example, a pct of 50
                    // fills half the bar.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(pct / 100f)
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(Color.White),
                    )
                }
                Spacer(Modifier.height(4.dp))
                // This line is not gated on loaded, so it reads 0 of the total while the fetch is
                // pending.
                Text(
                    "已点亮 $doneCount / ${achievements.size} 个成就(基于真实数据)",
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 11.sp,
                )
            }
        }

        Spacer(Modifier.height(14.dp))

        // weight(1f) lets the list take whatever height is left below the title row and banner,
        // and scroll within it.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 16.dp),
        ) {
            // Progress is forced to 0 before loading. This keeps the row from calling the
            // achievement lambda on a null agent that has not been fetched yet.
            items(achievements) { a ->
                val value = if (!loaded) 0L else a.current(agent)
                val unlocked = loaded && DexLogic.achievementUnlocked(value, a.threshold)
                val bg = if (unlocked) ProbeDexTokens.orangeSoft else ProbeDexTokens.bgDarkSoft
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(bg)
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Locked entries hide their real icon behind a lock until the test passes.
                    Text(if (unlocked) a.emoji else "🔒", fontSize = 26.sp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            a.title,
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            a.desc,
                            color = ProbeDexTokens.hintColor,
                            fontSize = 11.sp,
                        )
                        // Only one of three states shows a footer: a placeholder while loading, a
                        // progress line while locked, or nothing once unlocked.
                        if (!loaded) {
                            Spacer(Modifier.height(4.dp))
                            Text("…", color = ProbeDexTokens.hintColor, fontSize = 10.sp)
                        } else if (!unlocked) {
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "进度 $value / ${a.threshold}",
                                color = ProbeDexTokens.hintColor,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.ExtraBold,
                            )
                        }
                    }
                    // The badge appears only when the row is unlocked, so locked rows keep their
                    // full text width.
                    if (unlocked) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(ProbeDexTokens.orange)
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                        ) {
                            Text(
                                "已解锁",
                                color = Color.White,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.ExtraBold,
                            )
                        }
                    }
                }
            }
            // Trailing space so the last card is not flush with the bottom edge when scrolled to
            // the end.
            item {
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
