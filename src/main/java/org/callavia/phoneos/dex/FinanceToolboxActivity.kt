/*
 * Presents a two-column grid of feature shortcuts, each opening another activity through an
 * explicit Intent. FinanceToolboxActivity hosts FinanceToolboxScreen and finishes when the back
 * arrow is tapped. The screen keeps its Tool list in remember and lays the entries out in pairs
 * inside a scrollable area below a fixed top bar. ToolCell draws each entry, and a tap builds an
 * Intent to the tool's target class, copies over its String extras and starts it from the
 * composition's context.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.dex.theme.ProbeDexTokens

class FinanceToolboxActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { FinanceToolboxScreen(onClose = { finish() }) }
    }
}

/**
 * 金融工具箱 — Compose surface. 功能入口网格 + 跳转路由.
 */
@Composable
fun FinanceToolboxScreen(onClose: () -> Unit) {
    // Inside a ComponentActivity's setContent this context is the activity itself, so
    // startActivity needs no new-task flag.
    val ctx = LocalContext.current
    // remember without keys builds the list once and reuses it across recompositions. It holds 25
    // tools, an odd count, so the last grid row has a single cell. Only the trading-room entry
    // carries extras, the "human_id" that EarnActivity also sends to TradingRoomActivity.
    val tools = remember {
        listOf(
            Tool("🚀", "新手引导", "数字人带你走 0→1 上手 4 步", OnboardGuideActivity::class.java),
            Tool("📅", "每日签到", "连签领分, 断签清零, 数字人催你", DailyCheckinActivity::class.java),
            Tool("💰", "限时瓜分", "做任务分 10万奖池, 越早冲越值", LimitedCampaignActivity::class.java),
            Tool("👥", "邀请裂变", "老带新升段位, 一键分享赚返佣", InviteCenterActivity::class.java),
            Tool("🎡", "幸运转盘", "每天免费抽一次, 数字幸运官陪你", LuckyWheelActivity::class.java),
            Tool("🏅", "成就墙", "真实数据点亮徽章, 升收藏家等级", AchievementsActivity::class.java),
            Tool("📣", "组队冲榜", "拉队友人越多倍数越高, 分奖池", GroupQuestActivity::class.java),
            Tool("🤖", "召唤数字交易员", "24/7 视频讲盘 / 陪你做单", TradingRoomActivity::class.java, mapOf("human_id" to "xiaocheng")),
            Tool("🎙", "语音下单", "说一句, 数字交易员帮你下", VoiceTradeActivity::class.java),
            Tool("📊", "Vault 跟单", "跟数字交易员的策略, TA 视频路演", VaultDetailActivity::class.java),
            Tool("🔮", "预测局", "15 分钟涨跌, 数字研判员陪打", PredictionRoomActivity::class.java),
            Tool("🔔", "盯盘提醒", "数字人替你 24/7 盯, 触发就解读", WatchAlertActivity::class.java),
            Tool("🛡", "数字守护人", "丢手机也能社交恢复钱包", GuardianCenterActivity::class.java),
            Tool("💳", "消费卡", "crypto 直刷 + 数字消费管家", SpendCardActivity::class.java),
            Tool("🎁", "积分任务", "做任务赚分, 数字店长带你做", RewardsCenterActivity::class.java),
            Tool("📤", "分享研判卡", "把数字人研判分享出去裂变", ShareCardActivity::class.java),
            Tool("🏆", "数字人广场", "排行榜, 召唤/跟单最强交易员", HumanPlazaActivity::class.java),
            Tool("⛽", "代付 Gas", "没 gas 也能动, 数字人先垫", GasSponsorActivity::class.java),
            Tool("🏦", "链上理财", "黄金秒息/活期/量化, 理财官陪选", EarnActivity::class.java),
            Tool("📆", "定投管家", "定投穿越牛熊, 数字管家帮你盯", DcaButlerActivity::class.java),
            Tool("🩺", "资产体检", "数字官给资产打分+调仓建议", AssetCheckupActivity::class.java),
            Tool("🤝", "法币买币", "人民币入金, 数字人担保撮合", OtcOnrampActivity::class.java),
            Tool("📰", "早晚报", "数字人每天两次语音播报盯盘", DailyBriefActivity::class.java),
            Tool("🎓", "数字人学院", "看不懂? 老师讲给你听, 边学边赚", AcademyActivity::class.java),
            Tool("🗳", "社区治理", "提案翻成人话, 治理官帮你投", GovernanceActivity::class.java),
        )
    }

    // The outer column holds the fixed top bar first and the scrolling area second; only the
    // second part scrolls.
    Column(
        modifier = Modifier.fillMaxSize().background(ProbeDexTokens.bgDark),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top bar.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The arrow is a plain Text with a click handler; onClose finishes the hosting
            // activity.
            Text(
                "←",
                color = Color.White, fontSize = 20.sp,
                modifier = Modifier.clickable { onClose() },
            )
            Spacer(Modifier.width(12.dp))
            Text("数字金融工具箱", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }

        // weight(1f) gives this column all the height left under the top bar. Because of that, the
        // bar stays in place while the grid scrolls, and the horizontal padding sits inside the
        // scroll area.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "每一个都由会说话的 24/7 数字人驱动 —— 别人给你工具, 我们给你一个人。",
                color = Color.White.copy(alpha = 0.55f), fontSize = 12.sp,
                modifier = Modifier.padding(vertical = 4.dp),
            )
            Spacer(Modifier.height(12.dp))

            // 2-col grid.
            for (chunk in tools.chunked(2)) {
                // Each row holds one chunk of at most two tools, with 12dp between the cells.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every cell gets weight(1f), so the two cells in a row share the width
                    // equally.
                    for (t in chunk) {
                        // Any extra whose value is not a String is dropped without notice. To pass
                        // another type, this loop would have to handle it.
                        ToolCell(
                            t, modifier = Modifier.weight(1f),
                            onClick = {
                                val intent = Intent(ctx, t.target)
                                // Only string extras are forwarded.
                                for ((k, v) in t.extras) if (v is String) intent.putExtra(k, v)
                                ctx.startActivity(intent)
                            },
                        )
                    }
                    // Pad last row to even.
                    if (chunk.size == 1) Spacer(Modifier.weight(1f))
                }
                // The 12dp gap after each row matches the horizontal spacing between cells, so the
                // grid spacing looks even.
                Spacer(Modifier.height(12.dp))
            }
            // Extra bottom space lets the last row scroll clear of the screen edge.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Cells have a fixed 124dp height so paired cells line up. clip comes before background and
 * clickable, so the gradient and the touch ripple both follow the rounded corners. Padding comes
 * last, so the whole cell, padding included, responds to taps. SpaceBetween pins the icon to the
 * top and the text block to the bottom.
 */
@Composable
private fun ToolCell(
    t: Tool,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Column(
        modifier = modifier
            .height(124.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(
                Brush.verticalGradient(
                    listOf(ProbeDexTokens.bgDarkElevated, Color(0xFF12181F)),
                )
            )
            .clickable { onClick() }
            .padding(14.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        // The icon sits in a 40dp rounded square tinted with the theme orange at 15% opacity.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(ProbeDexTokens.orange.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(t.emoji, fontSize = 20.sp)
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(t.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(3.dp))
            // maxLines = 2 keeps longer subtitles within the fixed cell height; extra text is cut
            // off after the second line.
            Text(
                t.sub, color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp,
                maxLines = 2,
            )
        }
    }
}
