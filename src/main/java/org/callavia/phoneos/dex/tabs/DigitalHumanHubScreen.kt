/*
 * Draws a scrolling hub screen from the lists in ProbeDexMockData and sends each tap to one of two
 * places. The header chips and the toolbox row start Activities directly through the composition's
 * Context. The human cards, the human chips, the vault cards and the bottom button report taps
 * through the onOpenHumanDetail, onSummon and onOpenVault callbacks. Vault cards and leaderboard
 * rows look up their human with humanById, and each part of the screen skips its avatar when the
 * lookup finds nothing. A full-width summon button sits over the bottom of the scrolling column,
 * and the column reserves bottom space so its last rows can scroll clear of the button.
 */
package org.callavia.phoneos.dex.tabs

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.dex.DailyCheckinActivity
import org.callavia.phoneos.dex.FinanceToolboxActivity
import org.callavia.phoneos.dex.GuardianCenterActivity
import org.callavia.phoneos.dex.PredictionRoomActivity
import org.callavia.phoneos.dex.RewardsCenterActivity
import org.callavia.phoneos.dex.SpendCardActivity
import org.callavia.phoneos.dex.components.DigitalHumanAvatar
import org.callavia.phoneos.dex.data.ProbeDexMockData
import org.callavia.phoneos.dex.theme.ProbeDexTokens

/**
 * Every callback defaults to a no-op, so a caller can pass only the ones it needs, and dark picks
 * the palette for background and text. onSummon takes a nullable id: the chips pass a human id and
 * the bottom button passes null.
 */
@Composable
fun DigitalHumanHubScreen(
    onSummon: (String?) -> Unit = {},
    onOpenVault: (String) -> Unit = {},
    onOpenHumanDetail: (String) -> Unit = {},
    dark: Boolean = true,
) {
    // Only bg, ink and inkSub follow dark; the cards further down use bgDarkElevated and the
    // pending-task dot uses translucent white in both modes.
    val bg = if (dark) ProbeDexTokens.bgDark else ProbeDexTokens.bgLight
    val ink = if (dark) Color.White else ProbeDexTokens.ink
    val inkSub = if (dark) Color.White.copy(alpha = 0.55f) else ProbeDexTokens.inkSub
    // The Context is read once here and captured by each clickable lambda, which builds an
    // explicit Intent for its Activity class.
    val context = LocalContext.current

    // The Box stacks its children, so the bottom button declared after the Column is drawn on top
    // of the scrolling content.
    Box(modifier = Modifier.fillMaxSize().background(bg), contentAlignment = Alignment.TopStart) {
        // The padding comes after verticalScroll, so its 80dp becomes extra scrollable space at
        // the end, not a smaller viewport. The 80dp equals the 48dp button plus 16dp of padding
        // above and below it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 80.dp),
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("ProbeDex", color = ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.width(8.dp))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(ProbeDexTokens.orange.copy(alpha = 0.16f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    Text("v1.0-alpha", color = ProbeDexTokens.orange, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                // The weighted Spacer takes all free width and pushes the entry chips to the right
                // edge, and it shrinks to zero first when the row is tight. On each pill chip,
                // clip comes before background and clickable, so the fill and ripple follow the
                // pill. The 999dp radius is more than half the chip height, which gives fully
                // round ends. Padding comes after clickable, so the padded area is tappable too.
                Spacer(Modifier.weight(1f))
                // 签到入口
                Text(
                    text = "📅 签到",
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(ProbeDexTokens.orange.copy(alpha = 0.14f))
                        .clickable { context.startActivity(Intent(context, DailyCheckinActivity::class.java)) }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    color = ProbeDexTokens.orange, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(8.dp))
                // 预测入口
                Text(
                    text = "🔮 预测",
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(ProbeDexTokens.orange.copy(alpha = 0.14f))
                        .clickable { context.startActivity(Intent(context, PredictionRoomActivity::class.java)) }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    color = ProbeDexTokens.orange, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
                // This icon-only entry has no clip or background; its 4dp padding comes after
                // clickable and widens the tap target around the glyph.
                Spacer(Modifier.width(8.dp))
                // 消费卡入口
                Text(
                    text = "💳",
                    modifier = Modifier
                        .clickable { context.startActivity(Intent(context, SpendCardActivity::class.java)) }
                        .padding(4.dp),
                    fontSize = 17.sp,
                )
                Spacer(Modifier.width(6.dp))
                // 任务中心入口
                Text(
                    text = "🎁 任务",
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(ProbeDexTokens.orange.copy(alpha = 0.14f))
                        .clickable { context.startActivity(Intent(context, RewardsCenterActivity::class.java)) }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    color = ProbeDexTokens.orange, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(8.dp))
                // 守护人入口
                Text(
                    text = "⚙",
                    modifier = Modifier
                        .clickable { context.startActivity(Intent(context, GuardianCenterActivity::class.java)) }
                        .padding(4.dp),
                    color = inkSub, fontSize = 18.sp,
                )
            }
            // The headline is split into two Text calls so that the second half can be drawn in
            // orange.
            Text("不是 DEX,是 24/7 站你身后的", color = ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 16.dp))
            Text("华尔街数字真身。", color = ProbeDexTokens.orange, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 16.dp))
            Text(
                "你交易,数字人开发者赚 Builder Codes,人人有份",
                color = inkSub, fontSize = 11.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            )
            // In the toolbox row below, the first padding is an outer 16dp margin outside the
            // clip. The second padding comes after clickable, so the whole tinted area starts
            // FinanceToolboxActivity.
            Spacer(Modifier.height(12.dp))
            // 金融工具箱入口
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(ProbeDexTokens.orange.copy(alpha = 0.12f))
                    .clickable { context.startActivity(Intent(context, FinanceToolboxActivity::class.java)) }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("🧰", fontSize = 18.sp)
                Spacer(Modifier.width(10.dp))
                // The weighted Column fills the width left over by the icon and spacer, which
                // keeps the arrow pinned to the right end.
                Column(Modifier.weight(1f)) {
                    Text("数字金融工具箱", color = ProbeDexTokens.orange, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text("召唤/Vault/预测/盯盘/守护人/消费卡… 一屏全在", color = inkSub, fontSize = 10.sp)
                }
                Text("▸", color = ProbeDexTokens.orange, fontSize = 16.sp)
            }
            // The human carousel puts its start padding after horizontalScroll, so the 16dp inset
            // scrolls with the cards.
            Spacer(Modifier.height(16.dp))
            // 数字人卡片横滑
            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(start = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each card is clipped to 18dp before clickable, so the ripple matches the card
                // corners, and a tap passes that human's id to onOpenHumanDetail.
                ProbeDexMockData.humans.forEach { h ->
                    Box(modifier = Modifier.clip(RoundedCornerShape(18.dp)).clickable { onOpenHumanDetail(h.id) }) {
                        DigitalHumanAvatar(
                            human = h,
                            size = 160.dp,
                            shape = "card",
                            modifier = Modifier,
                        )
                    }
                }
                // The Row has padding on its start side only, so this trailing Spacer gives the
                // last card room at the end. spacedBy adds its 10dp gap before the Spacer as well,
                // which makes 26dp in total.
                Spacer(Modifier.width(16.dp))
            }
            Spacer(Modifier.height(20.dp))
            Text("我的数字人", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp))
            Spacer(Modifier.height(8.dp))
            // 我的数字人
            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // take(3) shows at most three chips; a shorter list simply shows fewer, with no
                // error. Tapping a chip passes that human's id to onSummon.
                ProbeDexMockData.humans.take(3).forEach { b ->
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(ProbeDexTokens.bgDarkElevated)
                            .clickable { onSummon(b.id) }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(20.dp)
                                .clip(RoundedCornerShape(999.dp))
                                .background(b.color),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(b.name, color = ink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(6.dp))
                        // "%+.1f" always prints a sign and one decimal, so 12.34 becomes "+12.3%"
                        // and -3.0 becomes "-3.0%". String.format uses the default locale, so the
                        // decimal mark can be a comma.
                        Text("${"%+.1f".format(b.roi30d)}%", color = ProbeDexTokens.orange, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            Text("热门策略", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp))
            Spacer(Modifier.height(8.dp))
            // Only the first two vaults are shown. humanById may return null, and then the 40dp
            // avatar is left out while the 10dp Spacer stays, so the text moves left.
            ProbeDexMockData.vaults.take(2).forEach { v ->
                val broker = ProbeDexMockData.humanById(v.humanId)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(ProbeDexTokens.bgDarkElevated)
                        .clickable { onOpenVault(v.id) }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (broker != null) {
                        Box(
                            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(broker.color),
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(v.name, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // AUM is divided by 1e6 and shown with two decimals, so 12_345_678 prints
                        // as "12.35M". Risk is printed as given against a fixed scale of 5.
                        Text(
                            "AUM ¥${"%.2f".format(v.aum / 1e6)}M · ${v.followers} 跟单 · 风险 ${v.risk}/5",
                            color = inkSub, fontSize = 10.sp,
                        )
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // Zero counts as a gain here, so 0.0 is drawn in orange and only negative
                        // APY uses the loss colour.
                        Text("${"%+.1f".format(v.apy30d)}%", color = if (v.apy30d >= 0) ProbeDexTokens.orange else ProbeDexTokens.loss, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                        Text("30d APY", color = inkSub, fontSize = 9.sp)
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            Text("你的多步交易任务(数字人正在执行)", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp))
            Spacer(Modifier.height(8.dp))
            // Task graph
            val g = ProbeDexMockData.taskGraph
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(
                        Brush.linearGradient(
                            listOf(ProbeDexTokens.orange.copy(alpha = 0.10f), ProbeDexTokens.bgDarkElevated),
                        ),
                    )
                    .padding(12.dp),
            ) {
                Text(g.title, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                g.nodes.forEach { n ->
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 3.dp)) {
                        // Status strings are matched exactly. Any value other than "done",
                        // "running" or "failed" falls through to a dim white dot that stays the
                        // same in both modes.
                        val c = when (n.status) {
                            "done" -> ProbeDexTokens.profit
                            "running" -> ProbeDexTokens.orange
                            "failed" -> ProbeDexTokens.loss
                            else -> Color.White.copy(alpha = 0.30f)
                        }
                        Box(modifier = Modifier.size(8.dp).clip(RoundedCornerShape(999.dp)).background(c))
                        Spacer(Modifier.width(8.dp))
                        // The weighted label takes the free width, so the timestamp string,
                        // printed as given, stays right-aligned.
                        Text(n.label, color = ink, fontSize = 11.sp, modifier = Modifier.weight(1f))
                        Text(n.ts, color = inkSub, fontSize = 10.sp)
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            Text("本周 Top 数字人开发者 — Builder Codes 实时分润", color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp))
            Spacer(Modifier.height(8.dp))
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                // At most five builders are shown, in list order. The number printed is bd.rank,
                // not the position in the list, so the list order and the rank values can
                // disagree.
                ProbeDexMockData.builders.take(5).forEach { bd ->
                    val broker = ProbeDexMockData.humanById(bd.humanId)
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The fixed 28dp width keeps the avatars lined up whether the rank is "#1"
                        // or "#10".
                        Text(
                            "#${bd.rank}",
                            color = ProbeDexTokens.orange,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.width(28.dp),
                        )
                        // As with the vault cards, a failed human lookup drops the 20dp dot, so
                        // the name column on that row starts further left.
                        if (broker != null) {
                            Box(modifier = Modifier.size(20.dp).clip(RoundedCornerShape(999.dp)).background(broker.color))
                        }
                        Spacer(Modifier.width(8.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(bd.devHandle, color = ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Text(bd.address, color = inkSub, fontSize = 9.sp)
                        }
                        // A "$" followed by another "$" is kept as literal text, so the output is
                        // "+" and "$" followed by the formatted fee: 12.34 prints as "+$12.3".
                        Text("+$${"%.1f".format(bd.fee7d)}", color = ProbeDexTokens.orange, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        // 底部橙色"召唤数字人"全宽按钮
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(16.dp),
        ) {
            // The button is aligned to BottomCenter in the outer Box and stays fixed while the
            // Column scrolls beneath it. It calls onSummon with null, not with a human id.
            Button(
                onClick = { onSummon(null) },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ProbeDexTokens.orange),
            ) { Text("召唤数字人", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold) }
        }
    }
}
