/*
 * Shows a team's progress toward a fixed target, the reward pool scaled by a team-size multiplier,
 * a ranked list of member contributions and an invite button at the bottom. GroupQuestActivity
 * hosts GroupQuestScreen. The banner opens TradingRoomActivity with a fixed brief, and the invite
 * button opens the system share chooser with a text message. GroupQuestScreen keeps no state. On
 * each composition it derives every number from MOCK_TEAM through DexLogic (multiplier, goal
 * check, progress percentage, number formatting) and draws from those values.
 */
package org.callavia.phoneos.dex

import android.content.Context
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.dex.theme.ProbeDexTokens

/**
 * Hosts GroupQuestScreen and turns its three callbacks into finish, a room start and a share
 * chooser.
 */
class GroupQuestActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // onInvite receives a Context from the screen, while onCaptain starts the room from this
            // activity directly.
            GroupQuestScreen(
                onClose = { finish() },
                onCaptain = {
                    startActivity(
                        Intent(this, TradingRoomActivity::class.java)
                            .putExtra("human_id", "lisi")
                            .putExtra("brief", "我的队伍还差多少冲榜 怎么喊队友")
                    )
                },
                onInvite = { ctx ->
                    val share = Intent(Intent.ACTION_SEND).apply {
                        // ACTION_SEND with a text/plain type and EXTRA_TEXT offers every app that
                        // accepts shared text. createChooser makes the system show the picker each
                        // time rather than reuse a default app.
                        type = "text/plain"
                        putExtra(
                            Intent.EXTRA_TEXT,
                            "快来我的探针战队冲榜! 人越多奖励倍数越高(最高 3 倍), 一起分奖池 🏆\n" +
                                "邀请码 PROBE-TEAM · https://app.example/d"
                        )
                    }
                    ctx.startActivity(Intent.createChooser(share, "喊队友进队"))
                }
            )
        }
    }
}

/**
 * 组队冲榜页。
 * 队伍奖池 = 基础奖池 × 人数倍数加成。
 */

private val MOCK_TEAM = listOf(
    TeamMember("我",   "🧑", 32),
    TeamMember("阿美", "👩", 28),
    TeamMember("老王", "👨", 15),
    TeamMember("小林", "🧒", 9),
)

/**
 * Takes its input only from MOCK_TEAM and the constants below. Changing the team list changes
 * every figure on the page.
 */
@Composable
fun GroupQuestScreen(
    onClose: () -> Unit,
    onCaptain: () -> Unit,
    onInvite: (Context) -> Unit,
) {
    // The context is read during composition and handed to onInvite, so the share chooser starts
    // from the screen's context.
    val context = LocalContext.current
    val team = MOCK_TEAM
    val target = 100L
    // The total is the sum of contributed: 32 + 28 + 15 + 9 = 84. It is made a Long to match
    // target in teamGoalReached.
    val teamTotal = team.sumOf { it.contributed }.toLong()
    // The member count, 4 for this list, is the only input to the multiplier.
    val size = team.size
    val mult = DexLogic.teamBonusMultiplier(size)
    val reached = DexLogic.teamGoalReached(teamTotal, target)
    // The progress value is later divided by 100f to give the bar's fill fraction, so it is read
    // as a percentage.
    val progress = DexLogic.progressPct(teamTotal.toDouble(), target.toDouble())
    val basePool = 5000.0
    // The pool is basePool times the multiplier, 5000 × mult. The hint card below applies the same
    // formula to size + 1.
    val effectivePool = basePool * mult

    Column(
        Modifier.fillMaxSize().background(ProbeDexTokens.bgDark),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("←", color = Color.White, fontSize = 20.sp,
                modifier = Modifier.clickable { onClose() })
            Spacer(Modifier.width(12.dp))
            Text("组队冲榜", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // The header repeats the member count and the formatted multiplier shown in the
            // banner.
            Text("${size}人 · ${DexLogic.fmtPoints(mult)}x",
                color = ProbeDexTokens.orange, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        }

        // The scrolling body takes weight(1f), so the invite button placed after this column stays
        // at the bottom of the screen, outside the scroll.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 主 Banner
            Box(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Brush.verticalGradient(listOf(ProbeDexTokens.orangeDeep, Color(0xFF1A1F26))))
                    .clickable { onCaptain() }
                    .padding(20.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Column {
                    Text(
                        "🏆 队伍奖池 ${DexLogic.fmtPoints(effectivePool)} PROBE",
                        color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text("$size 人 × ${DexLogic.fmtPoints(mult)} 倍加成 · 人越多倍数越高(最高 3x) · 数字队长帮你盯 ▸",
                        color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                }
            }

            Spacer(Modifier.height(16.dp))
            // 进度条
            Text("  冲榜进度 $progress% (${teamTotal}/$target 笔)${if (reached) "  🎉 已达标!" else ""}",
                modifier = Modifier.padding(horizontal = 16.dp),
                color = if (reached) ProbeDexTokens.profit else Color.White.copy(alpha = 0.5f),
                fontSize = 11.sp,
                fontWeight = if (reached) FontWeight.Bold else FontWeight.Normal)
            Spacer(Modifier.height(6.dp))
            Box(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(8.dp)
                    .clip(RoundedCornerShape(4.dp)).background(Color.White.copy(alpha = 0.1f)),
            ) {
                Box(
                    Modifier.fillMaxWidth(progress / 100f).height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (reached) ProbeDexTokens.profit else ProbeDexTokens.orange),
                )
            }

            Spacer(Modifier.height(16.dp))
            Text("  队员贡献", modifier = Modifier.padding(horizontal = 16.dp),
                color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
            Spacer(Modifier.height(8.dp))

            // Sorted by contribution, highest first: 32, 28, 15, 9. sortedByDescending is stable,
            // so members with equal counts keep their order from MOCK_TEAM.
            val sorted = team.sortedByDescending { it.contributed }
            sorted.forEachIndexed { i, m ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(ProbeDexTokens.bgDarkElevated)
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Indexes 0 to 2 get medals. Every later index shows its 1-based rank as a
                    // number, so the fourth member shows "4".
                    Text(when (i) { 0 -> "🥇"; 1 -> "🥈"; 2 -> "🥉"; else -> "${i + 1}" },
                        fontSize = 16.sp, modifier = Modifier.width(28.dp))
                    Box(
                        Modifier.size(32.dp).clip(CircleShape)
                            .background(ProbeDexTokens.orange.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center,
                    ) { Text(m.emoji, fontSize = 16.sp) }
                    Spacer(Modifier.width(10.dp))
                    // The row whose name is exactly 我 is drawn bold, and all others semi-bold.
                    Text(m.name, color = Color.White, fontSize = 13.sp,
                        fontWeight = if (m.name == "我") FontWeight.Bold else FontWeight.SemiBold,
                        modifier = Modifier.weight(1f))
                    Text("${m.contributed} 笔", color = ProbeDexTokens.orange,
                        fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                }
            }

            // The hint appears only while mult is below 3.0, the cap named in the banner text. It
            // previews the pool that one more member would give by asking teamBonusMultiplier for
            // size + 1.
            if (mult < 3.0) {
                Spacer(Modifier.height(10.dp))
                Box(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .border(1.dp, ProbeDexTokens.orange.copy(alpha = 0.4f),
                            RoundedCornerShape(12.dp))
                        .padding(12.dp),
                ) {
                    val nextMult = DexLogic.teamBonusMultiplier(size + 1)
                    val nextPool = nextMult * basePool
                    Text(
                        "再拉 1 人 → 奖池涨到 ${DexLogic.fmtPoints(nextPool)} PROBE",
                        color = ProbeDexTokens.orange, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }

            Spacer(Modifier.height(80.dp))
        }

        // 喊队友 CTA
        Box(
            Modifier.fillMaxWidth().padding(16.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(ProbeDexTokens.orange).clickable { onInvite(context) }
                .padding(vertical = 15.dp),
            contentAlignment = Alignment.Center,
        ) { Text("📣  喊队友进队(人越多分越多)", color = Color.White,
            fontSize = 15.sp, fontWeight = FontWeight.Bold) }
    }
}
