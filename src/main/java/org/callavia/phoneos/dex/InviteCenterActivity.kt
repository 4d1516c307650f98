/*
 * Shows the invite center: the activity loads the user's invite stats once and hands them to a
 * stateless Compose screen that renders them. On first composition a LaunchedEffect calls
 * getInviteStats on the Hilt-injected repository and writes the result into two remembered states:
 * a nullable invite count and a reward that defaults to 0.0. InviteCenterScreen treats a null
 * count as "still loading" and hides every tier-dependent text until a value arrives. The tier and
 * remaining-invite figures come from DexLogic, while the ladder's check marks use thresholds fixed
 * in this file. A pinned bottom button shares a fixed invite text through the system chooser.
 */
package org.callavia.phoneos.dex

import android.content.Context
import android.content.Intent
import android.os.Bundle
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import android.widget.Toast
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.callavia.phoneos.dex.theme.ProbeDexTokens
import org.callavia.phoneos.exchange.proai.ProAIChatRepository

/**
 * 邀请中心。
 * 总邀请人数 + 收益来自 [ProAIChatRepository.getInviteStats]。
 */
@AndroidEntryPoint
class InviteCenterActivity : Hilt_InviteCenterActivity() {
    /**
     * Hilt fills this during super.onCreate, so it must not be read before that call.
     */
    @Inject lateinit var proaiRepo: ProAIChatRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // 邀请人数在加载完成前为 null，请求失败时保持 null 并提示；收益默认 0.0。
            val totalInvited = remember { mutableStateOf<Int?>(null) }
            val totalReward = remember { mutableStateOf(0.0) }

            // Keyed on Unit, so the request runs once per composition. The states use remember
            // rather than rememberSaveable, so a recreated activity starts again at null and
            // fetches again.
            LaunchedEffect(Unit) {
                // runCatching turns any exception from getInviteStats into null, so a failed
                // request is reported to the user instead of crashing.
                val s = runCatching { proaiRepo.getInviteStats() }.getOrNull()
                if (s != null) {
                    totalInvited.value = s.totalInvited
                    totalReward.value = s.totalRewardEarned
                } else {
                    // On failure the count stays null, so no figures are shown as real results,
                    // and the user is told the stats could not be loaded.
                    Toast.makeText(this@InviteCenterActivity, "邀请数据加载失败", Toast.LENGTH_SHORT).show()
                }
            }

            // The screen receives plain values and a close callback, so every loading, success and
            // failure case is decided by the two states above.
            InviteCenterScreen(
                invited = totalInvited.value,
                reward = totalReward.value,
                onClose = { finish() },
            )
        }
    }
}

/**
 * 邀请裂变页: 段位、真实邀请统计与一键邀请分享.
 */
@Composable
fun InviteCenterScreen(
    invited: Int?,           // null = 加载中
    reward: Double,
    onClose: () -> Unit,
) {
    // Captured during composition because the share click handler runs outside composition and
    // cannot read LocalContext.
    val context = LocalContext.current
    val loaded = invited != null
    // While loading, the count falls back to 0 so the DexLogic helpers and the ladder still get a
    // valid number; only the texts gated on loaded are hidden.
    val n = invited ?: 0
    // The ladder below highlights a row only when this string equals one of its hard-coded names
    // exactly.
    val tier = DexLogic.inviteTier(n)
    // A positive value means a higher tier exists; zero or less is shown as the top tier.
    val toNext = DexLogic.invitesToNextTier(n)

    Column(
        Modifier.fillMaxSize().background(ProbeDexTokens.bgDark),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // header
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text("←", Modifier.clickable(onClick = onClose), color = Color.White, fontSize = 20.sp)
            Spacer(Modifier.width(12.dp))
            Text("邀请裂变", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // The weighted spacer takes the leftover width, pushing the tier badge to the far
            // right of the header.
            Spacer(Modifier.weight(1f))
            if (loaded) {
                Text(
                    "$tier 段",
                    color = ProbeDexTokens.orange,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }

        // weight(1f) gives the scrolling area only the height left between the header and the
        // share button, so that button stays pinned at the bottom.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
        ) {
            // === 段位大卡 ===
            Box(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(
                        Brush.horizontalGradient(listOf(ProbeDexTokens.orange, ProbeDexTokens.orangeDeep))
                    )
                    .padding(20.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Column {
                    Text(
                        if (!loaded) "读取你的邀请战绩…" else "🏅 你是 $tier 邀请官",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Spacer(Modifier.height(6.dp))
                    // While loading this line is empty instead of showing counts based on the
                    // fallback 0.
                    Text(
                        if (!loaded) "" else if (toNext > 0) {
                            "已邀 $n 人 · 再邀 $toNext 人升级解锁更高返佣"
                        } else "已邀 $n 人 · 已达最高段位 👑",
                        color = Color.White.copy(alpha = 0.92f),
                        fontSize = 12.sp,
                    )
                }
            }

            Spacer(Modifier.height(14.dp))

            // === 真实统计卡 ===
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                StatCell("已邀请(真实)", if (!loaded) "…" else "$n 人", Modifier.weight(1f))
                // The reward is hidden behind "…" until loaded, so its 0.0 default is never shown
                // as a real figure.
                StatCell("邀请赚(真实)", if (!loaded) "…" else "${DexLogic.fmtPoints(reward)} 分", Modifier.weight(1f))
            }

            Spacer(Modifier.height(16.dp))

            // === 5 段位阶梯 ===
            Text("  段位阶梯", Modifier.padding(horizontal = 16.dp), color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
            Spacer(Modifier.height(8.dp))
            // Reached is judged against these fixed thresholds, independent of DexLogic. For
            // example, n = 12 ticks 青铜, 白银 and 黄金 (12 ≥ 10) and locks 钻石 and 王者.
            listOf(
                "青铜" to 0, "白银" to 3, "黄金" to 10, "钻石" to 30, "王者" to 100
            ).forEach { (name, target) ->
                val reached = n >= target
                val cur = name == tier
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (cur) ProbeDexTokens.orange.copy(alpha = 0.14f) else ProbeDexTokens.bgDarkElevated)
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(if (reached) "✅" else "🔒", fontSize = 16.sp)
                    Spacer(Modifier.width(12.dp))
                    Text(
                        "$name 段",
                        Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = if (cur) FontWeight.Bold else FontWeight.SemiBold,
                    )
                    Text("满 $target 人", color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
                    if (cur) {
                        Spacer(Modifier.width(8.dp))
                        Text("当前", color = ProbeDexTokens.orange, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            // Adds empty space below the last ladder row at the end of the scroll.
            Spacer(Modifier.height(80.dp))
        }

        // === 一键邀请 CTA sticky ===
        Box(
            Modifier.fillMaxWidth().padding(16.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(ProbeDexTokens.orange)
                .clickable { doInvite(context) }
                .padding(vertical = 15.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("📤  一键邀请好友(微信/TG/社区)", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Builds the same invite text and code for every user. It sends the text as a plain-text
 * ACTION_SEND, and the chooser lets the user pick the target app.
 */
private fun doInvite(context: Context) {
    val text = buildString {
        appendLine("我在探针手机带了个会说话的数字交易员帮我盯盘 🤖")
        appendLine("用我的邀请码进来, 你也领一个 + 我们都拿邀请奖励：PROBE-INVITE")
        appendLine("https://invite.example/d")
    }
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    context.startActivity(Intent.createChooser(send, "邀请好友"))
}

/**
 * The caller's modifier is applied before clip and background, so a weight passed in sizes the
 * whole card.
 */
@Composable
private fun StatCell(label: String, value: String, modifier: Modifier = Modifier) {
    Box(
        modifier.clip(RoundedCornerShape(12.dp))
            .background(ProbeDexTokens.bgDarkElevated)
            .padding(14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column {
            Text(label, color = ProbeDexTokens.profit.copy(alpha = 0.8f), fontSize = 11.sp)
            Spacer(Modifier.height(4.dp))
            Text(
                value,
                color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}
