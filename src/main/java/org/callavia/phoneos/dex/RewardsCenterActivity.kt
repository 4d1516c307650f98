/*
 * Shows a rewards screen with the user's points balance, total earnings, airdrop history, invite
 * stats and a fixed list of sample tasks. RewardsCenterActivity loads balance and invite data once
 * through ProAIChatRepository and holds the results in Compose state. RewardsCenterScreen only
 * receives values and callbacks, and it reads the sentinels null and -1 to pick loading, failed or
 * loaded rendering. AirdropEventRow and RewardTaskRow draw the list items. Tapping a guide button
 * sends an id back to the activity, which opens TradingRoomActivity with that id.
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.callavia.phoneos.dex.theme.ProbeDexTokens
import org.callavia.phoneos.exchange.proai.AirdropEvent
import org.callavia.phoneos.exchange.proai.ProAIChatRepository

/**
 * RewardsCenterActivity — shows the airdrop balance, total earned,
 * recent airdrop events and invite stats.
 */
@AndroidEntryPoint
class RewardsCenterActivity : Hilt_RewardsCenterActivity() {

    /**
     * Hilt fills this field during super.onCreate, so it may only be read after that call; the
     * LaunchedEffect below is the only reader.
     */
    @Inject lateinit var proaiRepo: ProAIChatRepository

    /**
     * Builds all state inside setContent, so it lives in the composition and is discarded with the
     * activity rather than surviving a configuration change.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // null = loading, -1.0 = load failed.
            var realBalance by remember { mutableStateOf<Double?>(null) }
            // Stays 0.0 unless the balance call succeeds; the screen only shows it when
            // realBalance is non-negative.
            var totalEarned by remember { mutableStateOf(0.0) }
            var recent by remember { mutableStateOf<List<AirdropEvent>>(emptyList()) }
            // Set together with realBalance = -1.0 on failure, so the login hint and the "—"
            // balance always appear together.
            var loadFailed by remember { mutableStateOf(false) }
            // -1 count = not loaded / failed.
            var inviteCount by remember { mutableStateOf(-1) }
            // Only meaningful while inviteCount is non-negative; otherwise the invite panel is
            // hidden and this value is never read.
            var inviteReward by remember { mutableStateOf(0.0) }
            // The Unit key runs this block once when the content first composes. The two calls run
            // one after the other, so invite stats are requested only after the balance call
            // finishes, and a balance failure does not skip them.
            LaunchedEffect(Unit) {
                // runCatching turns any thrown error into null, and getOrNull also yields null for
                // a null result; both cases fall through to the failure branch.
                runCatching { proaiRepo.getAirdropBalance() }.getOrNull()?.let {
                    realBalance = it.balance
                    totalEarned = it.totalEarned
                    recent = it.recent
                } ?: run { loadFailed = true; realBalance = -1.0 }
                // A failure here is silent: inviteCount stays -1 and the invite panel never
                // appears, with no error text.
                runCatching { proaiRepo.getInviteStats() }.getOrNull()?.let {
                    inviteCount = it.totalInvited
                    inviteReward = it.totalRewardEarned
                }
            }

            // Arguments are positional, so their order must match RewardsCenterScreen's parameter
            // list. The first lambda is onClose and the second is onGuide, which starts
            // TradingRoomActivity with the id in the "human_id" extra.
            RewardsCenterScreen(
                realBalance,
                totalEarned,
                recent,
                loadFailed,
                inviteCount,
                inviteReward,
                { finish() },
                { humanId ->
                    startActivity(
                        Intent(this@RewardsCenterActivity, TradingRoomActivity::class.java)
                            .putExtra("human_id", humanId)
                    )
                },
            )
        }
    }
}

/**
 * Static sample data. It is never merged with repository results, so completion flags and rewards
 * here do not reflect the user's real progress.
 */
private val MOCK_TASKS = listOf(
    RewardTask("first_swap", "完成首笔 Swap", "在钱包里换一次币", 100, false, "xiaocheng"),
    RewardTask("first_bridge", "跨链一次", "用桥把资产跨到另一条链", 80, false, "xiaomei"),
    RewardTask("ask_human", "听数字交易员讲一次盘", "在行情页点数字人头像", 30, true, "xiaocheng"),
    RewardTask("invite", "邀请 1 位好友", "分享邀请码, 好友注册即得", 200, false, "xiaoxia"),
    RewardTask("first_predict", "参与一次 15 分钟预测", "猜对涨跌额外 +20", 60, false, "xiaoying"),
    RewardTask("follow_vault", "跟单一个 Vault", "在 Vault 页跟单数字交易员策略", 120, false, "hecong"),
)

/**
 * Stateless. Every value comes from the caller, and the defaults match the activity's not-loaded
 * sentinels (null balance, -1 invite count), so omitted arguments render the loading state.
 */
@Composable
fun RewardsCenterScreen(
    realBalance: Double? = null,
    totalEarned: Double = 0.0,
    recent: List<AirdropEvent> = emptyList(),
    loadFailed: Boolean = false,
    inviteCount: Int = -1,
    inviteReward: Double = 0.0,
    onClose: () -> Unit,
    onGuide: (agentId: String) -> Unit,
) {
    // Tasks always come from the static sample list, whatever the data for the balance or invites.
    val tasks = MOCK_TASKS
    // Counts entries whose done flag is false. It is computed from the same list the LazyColumn
    // renders, so the header count and the visible rows agree.
    val pending = tasks.count { !it.done }

    // Real points balance: null shows "…", a negative value shows "—".
    // Whole-number values are rendered without a decimal point.
    val balanceText = when (realBalance) {
        // Example: 120.0 renders as "120", 12.5 as "12.50", and -1.0 (the failure sentinel) as
        // "—". String.format uses the default locale, so the decimal separator can be a comma.
        null -> "…"
        else -> if (realBalance < 0) "—"
        else if (realBalance == realBalance.toLong().toDouble()) realBalance.toLong().toString()
        else "%.2f".format(realBalance)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ProbeDexTokens.bgDark),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Header ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Calls onClose, which finishes the activity in RewardsCenterActivity.
            Text(
                text = "←",
                modifier = Modifier.clickable { onClose() },
                color = Color.White,
                fontSize = 20.sp,
            )
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = "积分任务中心",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            // Takes all leftover width in the row, pushing the balance label and value to the
            // right edge.
            Spacer(modifier = Modifier.weight(1f))
            // The "real" label appears only once a loaded, non-negative balance exists; loading
            // and failure share the plain label.
            Text(
                text = if (realBalance != null && realBalance >= 0) "我的积分(真实)" else "我的积分",
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 11.sp,
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = balanceText,
                color = ProbeDexTokens.orange,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = FontFamily.Monospace,
            )
        }
        // Line under the balance: a login hint when loading failed, else the
        // cumulative earnings when the balance is real.
        if (loadFailed) {
            // Shown only when the balance call failed. The activity sets loadFailed and
            // realBalance = -1.0 together, so the else branch cannot also match.
            Text(
                text = "  登录后显示你的真实积分余额与到账记录",
                modifier = Modifier.padding(horizontal = 16.dp),
                color = Color.White.copy(alpha = 0.4f),
                fontSize = 10.sp,
            )
        } else if (realBalance != null && realBalance >= 0) {
            // Same whole-number rule as the balance: 300.0 shows "300", while 12.345 shows
            // "12.35".
            val s = if (totalEarned == totalEarned.toLong().toDouble()) totalEarned.toLong().toString() else "%.2f".format(
                totalEarned
            )
            Text(
                text = "  累计已赚 $s 分",
                modifier = Modifier.padding(horizontal = 16.dp),
                color = ProbeDexTokens.profit.copy(alpha = 0.8f),
                fontSize = 10.sp,
            )
        }

        // ── Hero: 不会做？让数字店长视频带你赚分 ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(
                    Brush.horizontalGradient(
                        listOf(ProbeDexTokens.orange, ProbeDexTokens.orangeDeep)
                    )
                )
                .clickable { onGuide("xiaoxia") }
                .padding(16.dp)
        ) {
            // The whole gradient card is the click target and always passes one fixed id to
            // onGuide. Clip comes before background so the gradient follows the rounded corners,
            // and the last padding sits inside the clickable area.
            Column {
                Text(
                    text = "不会做?让数字店长视频带你赚分 🎬",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "一对一视频引导, 每完成一个任务实时到账 —— 别人是冷规则, 我们有人陪你做",
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 12.sp,
                )
            }
        }

        // ── Invite panel, shown only when the invite count is known (non-negative) ──
        if (inviteCount >= 0) {
            // The invite panel is built only when invite stats loaded. Its reward uses the same
            // integer-or-two-decimals formatting as the balance.
            Spacer(modifier = Modifier.height(10.dp))
            val s = if (inviteReward == inviteReward.toLong().toDouble()) inviteReward.toLong().toString() else "%.2f".format(
                inviteReward
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(ProbeDexTokens.bgDarkElevated)
                    .padding(14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Color.Unspecified leaves the emoji to the ambient text style rather than tinting
                // it.
                Text("🤝", color = Color.Unspecified, fontSize = 18.sp)
                Spacer(modifier = Modifier.width(12.dp))
                // Weight lets the text column take the width left after the emoji and spacer.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "邀请战绩(真实)",
                        color = ProbeDexTokens.profit.copy(alpha = 0.85f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = "已邀请 $inviteCount 人 · 邀请累计赚 $s 分",
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 12.sp,
                    )
                }
            }
        }

        // The LazyColumn below uses weight(1f) inside the outer Column. It takes the remaining
        // height and scrolls on its own while the header, hero and invite panel stay fixed.
        Spacer(modifier = Modifier.height(14.dp))

        // ── Task list ──
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 16.dp)
        ) {
            // Earnings history, only rendered when there are events.
            if (recent.isNotEmpty()) {
                // The history title, the rows and the trailing spacer are all inside this check,
                // so an empty or failed load leaves no empty section.
                item {
                    Text(
                        text = "到账记录",
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = Color.White.copy(alpha = 0.5f),
                        fontSize = 11.sp,
                    )
                }
                // No keys are given, so items are identified by position; reordering the list
                // between loads recomposes by index.
                items(recent) { e -> AirdropEventRow(e) }
                item {
                    Spacer(modifier = Modifier.height(14.dp))
                }
            }
            // The header always shows the pending count from the sample list, even when history is
            // absent.
            item {
                Text(
                    text = "赚分任务(示例)· 待完成 ${pending} 个",
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 11.sp,
                )
            }
            // Each row's button forwards that task's guideHumanId. The activity turns it into a
            // TradingRoomActivity launch.
            items(tasks) { t ->
                RewardTaskRow(t, onGuide = { onGuide(t.guideHumanId) })
            }
            // Bottom padding so the last task row is not flush against the screen edge.
            item {
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }
}

// ── Earnings-history row ──
// One airdrop event: its note or key, the amount, a status chip, and when it landed.
@Composable
private fun AirdropEventRow(e: AirdropEvent) {
    // The label comes from DexLogic while the color is chosen here. Status 1 is profit-colored, 2
    // is orange, and every other code uses the loss color, so a new status code needs both places
    // checked.
    val statusLabel = DexLogic.airdropStatusLabel(e.status)
    val statusColor = when (e.status) {
        1 -> ProbeDexTokens.profit
        2 -> ProbeDexTokens.orange
        else -> ProbeDexTokens.loss
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(ProbeDexTokens.bgDarkElevated)
            .padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Falls back to the raw eventKey when the note is empty or whitespace only.
            Text(
                text = if (e.note.isNotBlank()) e.note else e.eventKey,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The timestamp line and its spacer are skipped when createdAt is blank; otherwise
            // createdAt is shown as-is with no date formatting.
            if (e.createdAt.isNotBlank()) {
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = e.createdAt,
                    color = Color.White.copy(alpha = 0.45f),
                    fontSize = 10.sp,
                )
            }
        }
        Spacer(modifier = Modifier.width(10.dp))
        // The amount is always prefixed with "+", whatever its sign.
        Text(
            text = "+${e.amount}",
            color = ProbeDexTokens.orange,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )
        Spacer(modifier = Modifier.width(10.dp))
        // A 999.dp corner radius is larger than the chip's height, so the chip renders as a pill
        // with an 18%-alpha tint of the status color.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(statusColor.copy(alpha = 0.18f))
                .padding(horizontal = 9.dp, vertical = 4.dp)
        ) {
            Text(
                text = statusLabel,
                color = statusColor,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Draws one task card: title with its reward, description, and then either a completed chip or a
 * button that calls onGuide.
 */
@Composable
private fun RewardTaskRow(t: RewardTask, onGuide: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(ProbeDexTokens.bgDarkElevated)
            .padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes the remaining width, so long titles or descriptions wrap instead
        // of pushing the trailing chip or button off screen.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = t.title,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "+${t.reward}",
                    color = ProbeDexTokens.orange,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
            }
            Spacer(modifier = Modifier.height(3.dp))
            Text(
                text = t.desc,
                color = Color.White.copy(alpha = 0.55f),
                fontSize = 11.sp,
            )
        }
        Spacer(modifier = Modifier.width(10.dp))
        // Completed tasks get a static chip with no click handler; only pending tasks expose the
        // guide button.
        if (t.done) {
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(ProbeDexTokens.profit.copy(alpha = 0.18f))
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Text(
                    text = "已完成",
                    color = ProbeDexTokens.profit,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        } else {
            // Clickable sits before the final padding, so the whole pill, padding included,
            // responds to taps.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(ProbeDexTokens.orange)
                    .clickable { onGuide() }
                    .padding(horizontal = 14.dp, vertical = 7.dp)
            ) {
                Text(
                    text = "让数字人带我做",
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
