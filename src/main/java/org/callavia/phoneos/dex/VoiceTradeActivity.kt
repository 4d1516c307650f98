package org.callavia.phoneos.dex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.dex.theme.ProbeDexTokens

/**
 * 语音交易。生成的交易 brief 带入交易房间，不由语音直接执行。
 */
class VoiceTradeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            VoiceTradeScreen(
                onClose = { finish() },
                onConfirmWithHuman = { brief ->
                    startActivity(
                        android.content.Intent(this, TradingRoomActivity::class.java)
                            .putExtra(TradingRoomActivity.EXTRA_HUMAN_ID, "xiaocheng")
                            .putExtra(TradingRoomActivity.EXTRA_BRIEF, brief)
                    )
                }
            )
        }
    }
}

/**
 * Each pair holds the text shown as heard and the order shown as parsed. Both are displayed
 * exactly as listed here, and nothing is taken from audio.
 */
private val DEMO_UTTERANCES = listOf(
    "帮我买 100U 的 BTC 永续, 5 倍" to ParsedOrder("买", "BTC", 100, 5, "永续"),
    "卖 200U 的 ETH 现货" to ParsedOrder("卖", "ETH", 200, 1, "现货"),
    "BTC 永续多头 500U 三倍杠杆" to ParsedOrder("买", "BTC", 500, 3, "永续"),
)

@Composable
fun VoiceTradeScreen(
    onClose: () -> Unit,
    onConfirmWithHuman: (utterance: String) -> Unit,
) {
    // These use plain remember, so all four values reset when the composable leaves composition or
    // the activity is recreated.
    var listening by remember { mutableStateOf(false) }
    var demoIndex by remember { mutableStateOf(0) }
    var heard by remember { mutableStateOf<String?>(null) }
    var parsed by remember { mutableStateOf<ParsedOrder?>(null) }

    // The target is 1f while idle, so the transition keeps running with no visible change. While
    // listening, the scale swings between 1.0 and 1.18, taking 600 ms each way.
    val pulse by rememberInfiniteTransition(label = "p").animateFloat(
        initialValue = 1f,
        targetValue = if (listening) 1.18f else 1f,
        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse),
        label = "ps",
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF12181F), ProbeDexTokens.bgDark)
                )
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = "←",
                color = Color.White,
                fontSize = 20.sp,
                modifier = Modifier.clickable { onClose() },
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = "语音下单",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "说一句, 数字交易员帮你下",
                color = ProbeDexTokens.orange,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        Spacer(Modifier.height(20.dp))

        // The tap handler sets heard and parsed together, and 重说 clears them together, so the two
        // cards appear and disappear as a pair.
        if (heard != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(ProbeDexTokens.bgDarkElevated)
                    .padding(16.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Column {
                    Text("听到你说", color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
                    Spacer(Modifier.height(4.dp))
                    Text("\u201c${heard}\u201d", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                }
            }
            Spacer(Modifier.height(14.dp))
        }

        if (parsed != null) {
            // The order is copied to a local so the click lambdas below capture the order shown in
            // this composition.
            val p = parsed!!
            // Every side other than "买" gets the loss colour, so both the card and the confirm
            // button turn red for "卖".
            val tint = if (p.side == "买") ProbeDexTokens.profit else ProbeDexTokens.loss
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(tint.copy(alpha = 0.12f))
                    .padding(16.dp),
            ) {
                Text("数字交易员解析为", color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp)
                Spacer(Modifier.height(8.dp))
                Text(
                    "${p.side} ${p.sym} ${p.type} · ${p.amountU}U · ${p.leverage}x",
                    color = tint, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "“你要${p.side} ${p.amountU}U 的 ${p.sym}${p.type}, ${p.leverage} 倍, 对吗?”",
                    color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp,
                )
                Spacer(Modifier.height(14.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(999.dp))
                            .background(Color.White.copy(alpha = 0.08f))
                            .clickable { heard = null; parsed = null }
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("重说", color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
                    }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(999.dp))
                            .background(tint)
                            .clickable {
                                // The string passed on is rebuilt from the parsed fields, not
                                // taken from the heard text. For the first demo entry it reads "买
                                // 100U BTC永续 5x 下单确认".
                                onConfirmWithHuman("${p.side} ${p.amountU}U ${p.sym}${p.type} ${p.leverage}x 下单确认")
                            }
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("确认下单", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "* 当前为 UI 演示, 识别为预置示例, 未发生真实下单。",
                    color = Color.White.copy(alpha = 0.4f), fontSize = 10.sp,
                )
            }
        }

        // This weighted spacer takes up all leftover height, which pins the hint and the mic
        // button to the bottom.
        Spacer(Modifier.weight(1f))

        Text(
            if (listening) "松开 → 数字交易员解析" else "按住说话, 例如「买 100U 的 BTC 永续 5 倍」",
            color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp,
        )
        Spacer(Modifier.height(16.dp))
        Box(
            modifier = Modifier
                .padding(bottom = 48.dp)
                .size(96.dp)
                .scale(pulse)
                .clip(CircleShape)
                .background(if (listening) ProbeDexTokens.loss else ProbeDexTokens.orange)
                .clickable {
                    // This is a tap toggle, not press-and-hold: the first tap starts listening and
                    // the second tap stops and loads a result.
                    if (!listening) {
                        listening = true
                    } else {
                        listening = false
                        // The modulo cycles through the list, so demoIndex values 0, 1, 2, 3 pick
                        // entries 0, 1, 2, 0. It would only break if the Int counter overflowed to
                        // a negative value.
                        val pair = DEMO_UTTERANCES[demoIndex % DEMO_UTTERANCES.size]
                        heard = pair.first
                        parsed = pair.second
                        demoIndex += 1
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(if (listening) "🔴" else "🎙", fontSize = 36.sp)
        }
    }
}
