/*
 * Shows proposals that are open for voting, each with a plain-language summary and advice, and
 * confirms the user's chosen side in a dialog. GovernanceActivity hosts GovernanceScreen. Every
 * explain tap, from the banner or from a card, becomes a brief string that the activity sends to
 * TradingRoomActivity. GovernanceScreen owns two pieces of state: the proposal list, seeded from
 * MOCK_PROPOSALS, and the pending vote. ProposalCard draws one proposal and reports taps upward. A
 * vote flows from the card's button to the pending pair, then to the dialog, and on confirm to a
 * new list. Its only effect is on that in-memory list.
 */
package org.callavia.phoneos.dex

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import org.callavia.phoneos.dex.theme.ProbeDexTokens

/**
 * Hosts GovernanceScreen. Each explain brief is passed on unchanged, together with a fixed
 * human_id.
 */
class GovernanceActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            GovernanceScreen(
                onClose = { finish() },
                onExplain = { brief ->
                    startActivity(Intent(this, TradingRoomActivity::class.java)
                        .putExtra("human_id", "lisi")
                        .putExtra("brief", brief))
                }
            )
        }
    }
}

// 当前为 mock 演示: 提案列表 + 投票本地更新, 不上链.
private val MOCK_PROPOSALS = listOf(
    Proposal(
        id = "PIP-21", title = "将出块奖励的 5% 注入生态基金",
        plain = "矿工少分 5%, 这部分拿去补贴开发者和数字人创作者。长期利好生态, 短期矿工收益略降。",
        forPct = 62, endsIn = "2 天 4 小时",
        advice = "我建议投赞成: 生态繁荣最终回到币价。",
    ),
    Proposal(
        id = "PIP-22", title = "把 Rydberg 测试网升级为多节点",
        plain = "现在是单节点(中心化风险), 提案改成多验证人。更去中心、更稳, 但运维成本上升。",
        forPct = 78, endsIn = "5 天",
        advice = "我建议赞成: 安全性优先。",
        voted = "for",
    ),
    Proposal(
        id = "PIP-23", title = "下调跨链桥手续费 0.1%→0.05%",
        plain = "过桥更便宜, 利好高频用户; 桥运营方收入减半, 可能影响补贴。",
        forPct = 41, endsIn = "1 天 2 小时",
        advice = "我中性偏反对: 桥可持续性要先保住。",
    ),
)

/**
 * The back arrow calls onClose. The banner and each card's summary row call onExplain, each with
 * its own brief.
 */
@Composable
fun GovernanceScreen(onClose: () -> Unit, onExplain: (String) -> Unit) {
    // On every confirmed vote a new list is assigned to this state, and that assignment is what
    // recomposes the cards.
    var proposals by remember { mutableStateOf(MOCK_PROPOSALS) }
    // Holds the pending vote as the proposal plus "for" or "against", or null when no dialog is
    // shown. A card's button sets it, and every dialog action or dismissal clears it.
    var voting by remember { mutableStateOf<Pair<Proposal, String>?>(null) }

    Column(modifier = Modifier.fillMaxSize().background(ProbeDexTokens.bgDark)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "←", color = Color.White, fontSize = 20.sp,
                modifier = Modifier.clickable { onClose() },
            )
            Spacer(Modifier.width(12.dp))
            Text("社区治理", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            Text(
                "数字治理官帮你读提案", color = ProbeDexTokens.orange,
                fontSize = 11.sp, fontWeight = FontWeight.Bold,
            )
        }
        // weight(1f) gives the scrolling body the height left under the header, so the header
        // stays visible.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
        ) {
            // AI 治理员 横幅
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Brush.horizontalGradient(listOf(ProbeDexTokens.orange, ProbeDexTokens.orangeDeep)))
                    .clickable { onExplain("最近 3 条治理提案 哪条最值得我关注+怎么投") }
                    .padding(16.dp),
            ) {
                // The banner's brief is fixed text about the three latest proposals. It does not
                // read the proposals held in state.
                Column {
                    Text(
                        "提案看不懂? 治理官翻成人话 🗳",
                        color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "每条提案改了啥、对你啥影响、建议怎么投, TA 视频一条条讲清再投, 别让治理权旁落",
                        color = Color.White.copy(alpha = 0.92f), fontSize = 12.sp,
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            Text(
                "  进行中提案", modifier = Modifier.padding(horizontal = 16.dp),
                color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Cards follow list order. Each card's lambdas capture that card's own p, so a tap
            // records the proposal as it was shown at that moment.
            for (p in proposals) {
                ProposalCard(
                    p = p,
                    onExplain = { onExplain("${p.id} ${p.title} 这条提案怎么看怎么投") },
                    onVote = { side -> voting = p to side },
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // The dialog is shown whenever voting is non-null. sideLabel maps "for" to 赞成 and any other
    // side to 反对.
    voting?.let { (p, side) ->
        val sideLabel = if (side == "for") "赞成" else "反对"
        // Confirm replaces every proposal whose id matches with a copy carrying voted = side, then
        // clears voting. Cancel and dismiss only clear voting. For example, confirming "for" on
        // PIP-21 leaves PIP-22 and PIP-23 untouched, and PIP-21's buttons turn into the voted
        // badge. forPct is not changed by a vote, so the bar stays the same.
        AlertDialog(
            onDismissRequest = { voting = null },
            confirmButton = {
                TextButton(onClick = {
                    proposals = proposals.map { if (it.id == p.id) it.copy(voted = side) else it }
                    voting = null
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { voting = null }) { Text("取消") } },
            title = { Text("$sideLabel · 已投票 (演示)", color = Color.White, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // The text reads the p captured in the pending pair, not the current list
                    // entry.
                    Text("${p.id} ${p.title}\n你投了「$sideLabel」。",
                        color = Color.White.copy(alpha = 0.82f), fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    // Repeats the proposal's advice line so the user sees the recommendation next
                    // to their choice.
                    Text("治理官: ${p.advice}", color = ProbeDexTokens.orange, fontSize = 12.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("* 当前为 UI 演示, 未发生真实链上投票/签名。",
                        color = Color.White.copy(alpha = 0.4f), fontSize = 10.sp)
                }
            },
            containerColor = ProbeDexTokens.bgDarkElevated,
        )
    }
}

/**
 * Holds no state. Whether it shows vote buttons or the voted badge depends only on p.voted, which
 * GovernanceScreen sets on confirm.
 */
@Composable
private fun ProposalCard(p: Proposal, onExplain: () -> Unit, onVote: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(ProbeDexTokens.bgDarkElevated)
            .padding(14.dp),
    ) {
        // The id chip and the title share one row. The title takes weight(1f), so long titles wrap
        // without pushing the chip away.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(ProbeDexTokens.orange.copy(alpha = 0.16f))
                    .padding(horizontal = 7.dp, vertical = 2.dp),
            ) {
                Text(
                    p.id, color = ProbeDexTokens.orange, fontSize = 10.sp,
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                )
            }
            Spacer(Modifier.width(8.dp))
            Text(
                p.title, modifier = Modifier.weight(1f),
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(8.dp))
        // The whole summary row, with the plain text and the advice, is the explain button for
        // this one proposal.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(ProbeDexTokens.orange.copy(alpha = 0.10f))
                .border(1.dp, ProbeDexTokens.orange.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
                .clickable { onExplain() }
                .padding(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text("🗣", color = Color.Unspecified, fontSize = 14.sp)
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(p.plain, color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp)
                Spacer(Modifier.height(4.dp))
                Text(
                    p.advice, color = ProbeDexTokens.orange,
                    fontSize = 11.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // 进度条 (赞成 vs 反对)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "赞成 ${p.forPct}%", color = ProbeDexTokens.profit,
                fontSize = 11.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(8.dp))
            // The track is drawn in the loss color, and the fill uses the profit color at width
            // forPct / 100f. So 62 fills 62%, and the red remainder reads as the share against.
            Box(
                modifier = Modifier.weight(1f).height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(ProbeDexTokens.loss.copy(alpha = 0.4f)),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(fraction = p.forPct / 100f)
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(ProbeDexTokens.profit),
                )
            }
            Spacer(Modifier.width(8.dp))
            Text(
                "剩 ${p.endsIn}", color = Color.White.copy(alpha = 0.45f), fontSize = 10.sp,
            )
        }
        Spacer(Modifier.height(10.dp))
        // Once voted is set, the badge replaces both buttons, so the card offers no second vote.
        // "for" reads 赞成, and any other value reads 反对.
        if (p.voted != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(999.dp))
                    .background(ProbeDexTokens.profit.copy(alpha = 0.15f))
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "已投 ${if (p.voted == "for") "赞成" else "反对"} ✓",
                    color = ProbeDexTokens.profit, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
            }
        } else {
            // Two equal-weight halves, against on the left and for on the right. Each reports the
            // side string that GovernanceScreen later stores as voted.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(999.dp))
                        .border(1.dp, ProbeDexTokens.loss.copy(alpha = 0.6f), RoundedCornerShape(999.dp))
                        .clickable { onVote("against") }
                        .padding(vertical = 9.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("反对", color = ProbeDexTokens.loss, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(999.dp))
                        .background(ProbeDexTokens.profit)
                        .clickable { onVote("for") }
                        .padding(vertical = 9.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("赞成", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
