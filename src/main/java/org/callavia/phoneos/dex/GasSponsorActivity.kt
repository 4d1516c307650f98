/*
 * Draws the sponsored-gas screen. It has a banner that opens the trading room, a switch for
 * automatic sponsoring, this month's quota shown as text with a bar, and a list of past sponsored
 * transactions. GasSponsorActivity only hosts GasSponsorScreen and supplies its two callbacks:
 * closing finishes the activity, and tapping the banner starts TradingRoomActivity with human_id
 * and brief extras. The screen reads the fixed MOCK_SPONSORS list of GasSponsorRecord values. Its
 * only state is the auto-sponsor switch, and that value changes nothing but the switch and its
 * subtitle.
 */
package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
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
 * Hosts the Compose screen and keeps no state of its own; the switch state lives inside
 * GasSponsorScreen.
 */
class GasSponsorActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // onExplain sends the string extras human_id and brief, the brief being a question
            // about what gas is and why it can be fronted. The other screens in this package open
            // TradingRoomActivity with the same two keys, so renaming a key here breaks only this
            // screen's hand-off.
            GasSponsorScreen(
                onClose = { finish() },
                onExplain = {
                    startActivity(
                        Intent(this, TradingRoomActivity::class.java)
                            .putExtra("human_id", "zhangsan")
                            .putExtra("brief", "gas 是什么 + 为什么我能先帮你垫")
                    )
                }
            )
        }
    }
}

// ============================================================================
// 数字人代付 Gas
// ============================================================================

private val MOCK_SPONSORS = listOf(
    GasSponsorRecord("首次 Swap USDT→PROBE", "≈ ¥1.20", "已垫付", "今天 09:12"),
    GasSponsorRecord("授权 USDT",            "≈ ¥0.80", "已垫付", "今天 09:10"),
    GasSponsorRecord("跨链到 CallaVia",    "≈ ¥2.10", "积分抵扣", "昨天 20:30"),
)

/**
 * Leaves only through its two lambdas: the back arrow calls onClose and the banner calls
 * onExplain. The screen itself never starts an activity.
 */
@Composable
fun GasSponsorScreen(
    onClose: () -> Unit,
    onExplain: () -> Unit,                  // 点 banner 触发
) {
    // remember keeps the value across recompositions only while the screen stays in the
    // composition. It starts as true, so the switch first shows as on with the 开 subtitle.
    var autoSponsor by remember { mutableStateOf(true) }
    // Both quota amounts are display strings and are never parsed; the progress bar below does not
    // read them.
    val quotaUsed   = "¥4.10"
    val quotaTotal  = "¥20.00"

    // Stacks a fixed top bar over a scrolling body, so the back arrow stays visible while the
    // cards scroll.
    Column(Modifier.fillMaxSize().background(ProbeDexTokens.bgDark)) {
        // 顶栏
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The arrow glyph itself is the back button. No padding is added around it, so its tap
            // area is only as large as the text.
            Text("←", fontSize = 20.sp, color = Color.White, modifier = Modifier.clickable { onClose() })
            Spacer(Modifier.width(12.dp))
            Text("数字人代付 Gas", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color.White)
        }

        // weight(1f) gives this column the height left under the top bar, which gives
        // verticalScroll a bounded height to scroll within.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
        ) {
            // ── 顶部 banner ───────
            Box(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Brush.horizontalGradient(listOf(ProbeDexTokens.orange, ProbeDexTokens.orangeDeep)))
                    .clickable { onExplain() }
                    .padding(16.dp)
            ) {
                // The whole banner, padding included, responds to taps because clickable comes
                // before the inner padding in the chain. clip comes earlier still, so the ripple
                // keeps the rounded corners.
                Column {
                    Text("没 gas 也能先动起来 ⛽", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.White)
                    Spacer(Modifier.height(4.dp))
                    // The two literals join into one paragraph that wraps inside the banner's
                    // width.
                    Text(
                        "钱包里只有 USDT、没有 ETH/BNB? 数字人先帮你垫 gas, 从收益或积分里扣。" +
                        "点我让 TA 用人话讲清 gas 是啥、垫了多少。",
                        fontSize = 12.sp,
                        color = Color.White.copy(alpha = 0.92f),
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // ── 自动代付开关 ─────────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(12.dp)).background(ProbeDexTokens.bgDarkElevated).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) pushes the Switch to the row's right edge and lets the text wrap
                // instead of running under it.
                Column(Modifier.weight(1f)) {
                    Text("自动代付 gas", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
                    // The subtitle is picked from autoSponsor on each recomposition: true gives
                    // the 开 line, false gives the 关 line.
                    Text(
                        if (autoSponsor) "开: 交易缺 gas 时数字人自动垫"
                        else "关: 缺 gas 会提示你先充",
                        fontSize = 11.sp, color = Color.White.copy(alpha = 0.5f),
                    )
                }
                // onCheckedChange stores the new value in autoSponsor, which recomposes both the
                // switch and the subtitle above. No other code reads this value.
                Switch(
                    checked = autoSponsor, onCheckedChange = { autoSponsor = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor  = Color.White,
                        checkedTrackColor  = ProbeDexTokens.orange,
                        uncheckedThumbColor = Color.White.copy(alpha = 0.6f),
                        uncheckedTrackColor = Color.White.copy(alpha = 0.12f),
                    )
                )
            }

            Spacer(Modifier.height(10.dp))

            // ── 本月代付额度 ─────────────────────────────────────────
            Box(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(12.dp)).background(ProbeDexTokens.bgDarkElevated).padding(14.dp)
            ) {
                Column {
                    Row(verticalAlignment = Alignment.Top) {
                        Text("本月免息代付额度", fontSize = 12.sp, color = Color.White.copy(alpha = 0.55f))
                        // The weighted spacer pushes the used / total text to the right edge,
                        // whatever the label's length.
                        Spacer(Modifier.weight(1f))
                        Text(
                            "$quotaUsed / $quotaTotal",
                            fontSize = 12.sp,
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // 进度条
                    Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp))
                        .background(Color.White.copy(alpha = 0.1f))) {
                        // The fill width is the fixed fraction 0.205, which equals 4.10 / 20.00.
                        // Because it is not computed from quotaUsed and quotaTotal, those strings
                        // and this number must be changed together. The track behind it spans the
                        // full width at low alpha.
                        Box(Modifier.fillMaxWidth(0.205f).height(6.dp).clip(RoundedCornerShape(3.dp))
                            .background(ProbeDexTokens.orange))
                    }
                }
            }

            Spacer(Modifier.height(18.dp))

            // ── 代付记录 ─────────────────────────────────────────────
            Text("  代付记录",
                modifier = Modifier.padding(horizontal = 16.dp),
                fontSize = 11.sp,
                color = Color.White.copy(alpha = 0.5f),
            )
            Spacer(Modifier.height(8.dp))

            // Draws one card per record in list order. The cards are composed in a plain forEach
            // inside the scrolling column, so every row is built at once.
            MOCK_SPONSORS.forEach { s ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(ProbeDexTokens.bgDarkElevated)
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("⛽", fontSize = 18.sp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(s.action, fontSize = 13.sp, color = Color.White, fontWeight = FontWeight.SemiBold)
                        Text(s.time,   fontSize = 11.sp, color = Color.White.copy(alpha = 0.45f))
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text(s.gasFiat, fontSize = 13.sp, color = Color.White, fontWeight = FontWeight.Bold)
                        // Only the exact status 积分抵扣 gets the profit color. Any other string, such
                        // as 已垫付 on the first two records, is shown in orange. The match is on
                        // display text, so rewording a status also changes its color.
                        Text(s.status,
                            fontSize = 10.sp,
                            color = if (s.status == "积分抵扣") ProbeDexTokens.profit else ProbeDexTokens.orange,
                        )
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}
